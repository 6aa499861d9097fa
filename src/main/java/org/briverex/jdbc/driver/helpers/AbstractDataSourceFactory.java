/*
 * Builds JDBC data sources for the OSGi DataSourceFactory service. Subclasses supply new,
 * unconfigured objects through the four abstract new* methods. Each create* method then passes
 * that object and the caller's Properties through setProperties before returning it. setProperties
 * maps every property key to a public one-argument setter found by reflection, and converts the
 * value to int, boolean or String according to the setter's parameter type. A property with no
 * matching setter, or one whose value fails to convert or set, ends the call with an SQLException,
 * so no partly configured object is returned. createDriver ignores its properties.
 */
package org.briverex.jdbc.driver.helpers;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.osgi.service.jdbc.DataSourceFactory;

/**
 * Base of the data source factories: a driver gives its new objects, this class sets the properties on them.
 */
public abstract class AbstractDataSourceFactory implements DataSourceFactory {

    public abstract Driver newJdbcDriver() throws SQLException;

    public abstract DataSource newDataSource() throws SQLException;

    public abstract ConnectionPoolDataSource newConnectionPoolDataSource() throws SQLException;

    public abstract XADataSource newXADataSource() throws SQLException;

    @Override
    public DataSource createDataSource(Properties props) throws SQLException {
        return setProperties(newDataSource(), props);
    }

    @Override
    public ConnectionPoolDataSource createConnectionPoolDataSource(Properties props) throws SQLException {
        return setProperties(newConnectionPoolDataSource(), props);
    }

    @Override
    public XADataSource createXADataSource(Properties props) throws SQLException {
        return setProperties(newXADataSource(), props);
    }

    /**
     * props is ignored, so a null argument is accepted, and settings such as user and password
     * have to go to Driver.connect instead.
     */
    @Override
    public Driver createDriver(Properties props) throws SQLException {
        return newJdbcDriver();
    }

    /**
     * Sets each property through the setter of its name: "portNumber" through setPortNumber.
     */
    private static <T> T setProperties(T target, Properties props) throws SQLException {
        // A null Properties returns the object as the subclass built it. An empty one does the
        // same, because the loop does not run.
        if (props == null) {
            return target;
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            // Hashtable refuses null keys and values, so neither can be null here. toString
            // converts a non-String entry added through put instead of rejecting it.
            String name = entry.getKey().toString();
            String value = entry.getValue().toString();
            Method setter = findSetter(target, name);
            // An unknown name fails the whole call: "noSuchProperty" has no setNoSuchProperty, so
            // the remaining entries are never applied.
            if (setter == null) {
                throw new SQLException("Unsupported property: " + name);
            }
            // Only int, Integer, boolean and Boolean are converted. Any other parameter type
            // receives the raw String, so a setter taking a long fails at invoke and ends in the
            // SQLException below.
            Class<?> type = setter.getParameterTypes()[0];
            try {
                // Integer.valueOf("abc") throws NumberFormatException, and the catch turns it into
                // "Cannot set property portNumber to abc".
                if (type == int.class || type == Integer.class) {
                    setter.invoke(target, Integer.valueOf(value));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Boolean.valueOf never throws: any text other than "true", in any case,
                    // becomes false.
                    setter.invoke(target, Boolean.valueOf(value));
                } else {
                    setter.invoke(target, value);
                }
            } catch (Exception e) {
                throw new SQLException("Cannot set property " + name + " to " + value, e);
            }
        }
        return target;
    }

    private static Method findSetter(Object target, String name) {
        // Only the first character is upper-cased: "portNumber" gives setPortNumber, and "URL"
        // gives setURL. An empty name makes charAt(0) throw StringIndexOutOfBoundsException, which
        // is not an SQLException.
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // getMethods lists public methods only, inherited ones included, in no fixed order. If
        // several one-parameter overloads share the name, whichever is listed first is used.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }
}
