/*
 * Returns a MongoDatabase handle by name from the injected MongoClient; Mongo creates the database
 * itself only on its first write.
 */
package com.tellario.dataaccess.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MongoDatabaseAccessor {

    private final MongoClient mongoClient;

    public MongoDatabase getProcessDatabaseTemplate(String databaseName) {
        return mongoClient.getDatabase(databaseName);
    }
}
