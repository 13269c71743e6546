/*
 * A plain JdbcTemplate under its own type, adding no behaviour.
 */
package com.tellario.dataaccess.mysql;

import org.springframework.jdbc.core.JdbcTemplate;

public class IkonJdbcTemplate extends JdbcTemplate {
}
