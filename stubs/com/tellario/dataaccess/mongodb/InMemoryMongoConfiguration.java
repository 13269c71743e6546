// Stand-in for the platform's MongoDB server, which no machine here runs: the application's
// MongoClient is connected to an in-memory mongo-java-server, which does the real storing and querying.
package com.tellario.dataaccess.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.UuidRepresentation;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InMemoryMongoConfiguration {

    @Bean(destroyMethod = "shutdown")
    public MongoServer mongoServer() {
        MongoServer mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("127.0.0.1", 0);
        return mongoServer;
    }

    @Bean
    public MongoClient mongoClient(MongoServer mongoServer) {
        return MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(mongoServer.getConnectionString()))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .build());
    }
}
