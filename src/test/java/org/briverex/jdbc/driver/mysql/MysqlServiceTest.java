/*
 * Checks that MysqlService, through the reflective property mapping of its base class, yields data
 * sources and a driver that can query the matchpro database. It also checks that an unknown
 * property or an unparsable value is refused with SQLException. The root password comes from the
 * matchpro.db.password system property.
 */
package org.briverex.jdbc.driver.mysql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;
import org.osgi.service.jdbc.DataSourceFactory;

/** The data sources and driver that MysqlService creates connect to the database. */
public class MysqlServiceTest {
	private final DataSourceFactory factory=new MysqlService();
	private final String password=System.getProperty("matchpro.db.password");

	private Properties props(String... pairs) {
		Properties props=new Properties();
		// Adds the given pairs two at a time, and always adds user and password. Properties.put
		// throws NullPointerException when matchpro.db.password is not set.
		for(int i=0;i<pairs.length;i+=2) props.put(pairs[i],pairs[i+1]);
		props.put(DataSourceFactory.JDBC_USER,"root");
		props.put(DataSourceFactory.JDBC_PASSWORD,password);
		return props;
	}

	private static void assertAnswers(Connection conn) throws SQLException {
		try {
			ResultSet rs=conn.createStatement().executeQuery("select count(*) from posts");
			assertTrue(rs.next());
		} finally {
			conn.close();
		}
	}

	@Test
	public void createsWorkingDataSourcesAndDriver() throws SQLException {
		String url="jdbc:mysql://127.0.0.1:3306/matchpro";
		assertAnswers(factory.createDataSource(props(DataSourceFactory.JDBC_URL,url)).getConnection());
		assertAnswers(factory.createConnectionPoolDataSource(props(DataSourceFactory.JDBC_SERVER_NAME,"127.0.0.1",
				DataSourceFactory.JDBC_PORT_NUMBER,"3306",DataSourceFactory.JDBC_DATABASE_NAME,"matchpro"))
				.getPooledConnection().getConnection());
		assertAnswers(factory.createXADataSource(props(DataSourceFactory.JDBC_URL,url)).getXAConnection().getConnection());
		// createDriver ignores its argument, so null is accepted, and the credentials go to
		// connect instead.
		assertAnswers(factory.createDriver(null).connect(url,props()));
	}

	@Test
	public void refusesUnknownAndBadProperties() {
		// The first set names a property with no setter. The second must fail when "abc" is
		// converted for the port number setter.
		for(Properties bad:new Properties[] {props("noSuchProperty","x"),props(DataSourceFactory.JDBC_PORT_NUMBER,"abc")}) {
			try {
				factory.createDataSource(bad);
				fail("accepted "+bad);
			} catch(SQLException expected) {
			}
		}
	}
}
