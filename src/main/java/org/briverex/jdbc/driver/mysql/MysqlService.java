/*
 * Publishes an OSGi data source factory for MySQL through iPOJO. @Instantiate creates one
 * instance, and @Provides registers it as a service carrying driver name and class properties that
 * consumers can filter on. Each factory method returns a new object of the requested kind from the
 * MySQL JDBC driver classes, so two calls never hand back the same driver or data source.
 */
package org.briverex.jdbc.driver.mysql;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import com.mysql.jdbc.jdbc2.optional.MysqlXADataSource;

import java.sql.Driver;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.StaticServiceProperty;
import org.briverex.jdbc.driver.helpers.AbstractDataSourceFactory;

/**
 * Data source factory for MySQL.
 */
@Component
@Provides(properties = {
    @StaticServiceProperty(name = "osgi.jdbc.driver.name", value = "MySQL", type = "java.lang.String"),
    @StaticServiceProperty(name = "osgi.jdbc.driver.class", value = "com.mysql.jdbc.Driver", type = "java.lang.String")
})
@Instantiate
public class MysqlService extends AbstractDataSourceFactory {

    // Has no setup, since each factory method below builds its object on demand.
    public MysqlService() {

    }

    @Override
    public Driver newJdbcDriver() throws SQLException {
        return new com.mysql.jdbc.Driver();
    }

    @Override
    public DataSource newDataSource() throws SQLException {
        return new MysqlDataSource();
    }

    @Override
    public ConnectionPoolDataSource newConnectionPoolDataSource() throws SQLException {
        return new MysqlConnectionPoolDataSource();
    }

    @Override
    public XADataSource newXADataSource() throws SQLException {
        return new MysqlXADataSource();
    }
}
