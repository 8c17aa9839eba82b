/*
 * Wraps a single JDBC connection to a SQLite database, along with SQL dialect helpers that depend
 * on it. The constructor and reinitConnection register the SQLite driver and open the connection.
 * Every query method then calls connect, which reopens the connection only when it is null or
 * closed. executeRSQuery hands an open ResultSet to the caller, who must release it through
 * closeResultSet, while executeQuery closes its own statement. The dbtype and dbfamily fields
 * drive quoting, null text, the database name and column-type translation.
 */
package com.privodex.smm;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SMMDBConn {
	/**
	 * Both are set by reinitConnection and can be overwritten through the setters; every
	 * translation helper below branches on them.
	 */
	private int dbfamily;
	private int dbtype;

	/**
	 * Shared by all query methods: replaced by connect and closed by disconnect.
	 */
	private Connection mconn;
	private String uri;
	private Driver myDriver;

	public static final int DBFAMILY_SQL = 1;
	public static final int DBFAMILY_NOSQL = 2;

	public static final int DBTYPE_MYSQL = 1;
	public static final int DBTYPE_SQLITE = 2;
	public static final int DBTYPE_POSTGRESQL = 3;
	public static final int DBTYPE_SQLITE2 = 4;

	private static final String DRIVER_SQLITE = "org.sqlite.JDBC";
	private static final String DRIVER_SQLITE2 = "SQLite.JDBCDriver";


	public SMMDBConn(String uri, int dbtype) throws SMMException {
		this.reinitConnection(uri, dbtype);
	}

	public void reinitConnection(String uri, int dbtype) throws SMMException {
		System.out.println("Reinit Connection");
		// Only the two SQLite types pass, and the check runs before any field changes, so a
		// rejected call leaves the previous uri and connection untouched.
		if ((dbtype != SMMDBConn.DBTYPE_SQLITE) && (dbtype != SMMDBConn.DBTYPE_SQLITE2)) {
			throw new SMMException(SMMException.DB_ERROR,"Unsupported DBTYPE");
		}
		System.out.println("Reiniting on sqlite2 or sqlite3");
		this.dbtype = dbtype;
		this.dbfamily = SMMDBConn.DBFAMILY_SQL;
		this.uri = uri;
		try {
			// both sqlite types are served by the sqlite3 driver
			myDriver = (Driver) Class.forName(SMMDBConn.DRIVER_SQLITE).newInstance();
			DriverManager.registerDriver(myDriver);
		} catch (Exception e) {
			throw new SMMException(SMMException.DB_ERROR,"Error during driver registration: " + e.getMessage());
		}
		// connect reuses any open connection, so the old one is closed first; otherwise the new
		// uri would be ignored.
		disconnect();
		connect();
	}

	public void connect() throws SMMException {
		try {
			// Lazy open: repeated calls cost nothing, and a closed connection is reopened with the
			// current uri.
			if ((mconn == null) || (mconn.isClosed())) {
				mconn = DriverManager.getConnection(uri);
				System.out.println("Connessione dal DB ... " + uri);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SMMException(SMMException.DB_ERROR,"Error while connecting: " + e.getMessage());
		}
	}

	public void disconnect() throws SMMException {
		try {
			if ((mconn != null) && (!mconn.isClosed())) {
				System.out.println("Disconnessione dal DB ... " + uri);
				mconn.close();
			}
		} catch (SQLException e) {
			throw new SMMException(SMMException.DB_ERROR,"Error while connecting: " + e.getMessage());
		}

	}

	/**
	 * The statement stays open behind the returned ResultSet; pass the result to closeResultSet to
	 * release both.
	 */
	public ResultSet executeRSQuery(String query) throws SMMException {
		ResultSet rs = null;
		connect();
		try {
			Statement stmt = mconn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			throw new SMMException(SMMException.DB_ERROR,
					"Error while executing query '" + query + "': " + e.getMessage());

		}
		return rs;
	}

	public void closeResultSet(ResultSet rs) throws SMMException {
		Statement stmt = null;
		try {
			// The statement is fetched before the result set is closed, because JDBC may reject
			// getStatement on a closed result set.
			stmt = rs.getStatement();
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw new SMMException(SMMException.DB_ERROR,"Error while closing resultset: " + e.getMessage());

		}
	}

	public int executeQuery(String query, boolean getIdBack)
			throws SMMException {
		// The cast holds because a request for Integer.class takes the intValue branch below,
		// which boxes to Integer.
		return (Integer) executeQuery(query, getIdBack, Integer.class);
	}

	public Object executeQuery(String query, boolean getIdBack, Class<?> resultAs)
			throws SMMException {
		connect();
		Statement stmt = null;
		Long id = null;

		try {
			stmt = mconn.createStatement();
			// With getIdBack, the value is the first column of the first generated-key row, and id
			// stays null if no row comes back. Without getIdBack, the value is the update count.
			if (getIdBack) {
				stmt.executeUpdate(query);
				ResultSet rs = stmt.getGeneratedKeys();

				if ((rs != null) && (rs.next())) {
					id = rs.getLong(1);
					rs.close();
				}
			} else {
				id = Long.valueOf(stmt.executeUpdate(query));
			}
			// The result depends on resultAs: null, Integer or int gives an int; Long or long
			// gives the Long; any other class gives its string form. For example, key 42 requested
			// as String.class returns "42".
			if ((resultAs != null) && (!resultAs.equals(Integer.class)) && (!resultAs.equals(Integer.TYPE))) {
				if ((!resultAs.equals(Long.class)) && (!resultAs.equals(Long.TYPE)))
					return String.valueOf(id);
				else
					return id;
			}
			else
				return id.intValue();
		} catch (SQLException e) {
			throw new SMMException(SMMException.DB_ERROR,
					"Error while executing query '" + query + "': "
							+ e.getMessage());
		} finally {
			// Close failures are swallowed so they never replace the result or a SQLException
			// already being thrown.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
				}
			}
		}
	}

	public int getDbfamily() {
		return this.dbfamily;
	}

	public void setDbfamily(int dbfamily) {
		this.dbfamily = dbfamily;
	}

	public int getDbtype() {
		return this.dbtype;
	}

	public void setDbtype(int dbtype) {
		this.dbtype = dbtype;
	}

	public String getStringEnclosure() {
		// Any other dbtype is reachable only through setDbtype, since reinitConnection accepts
		// SQLite types alone.
		if ((this.dbtype == SMMDBConn.DBTYPE_SQLITE) || (this.dbtype == SMMDBConn.DBTYPE_SQLITE2)) {
			return "'";
		}
		return "\"";
	}

	public String getNullHandling() {
		if ((this.dbtype == SMMDBConn.DBTYPE_SQLITE) || (this.dbtype == SMMDBConn.DBTYPE_SQLITE2)) {
			// SQLite gets a quoted empty literal as the text used in place of null.
			return "''";
		}
		return "null";
	}

	public String getDBName() throws SMMException {
		String reval = null;
		if ((this.dbtype == SMMDBConn.DBTYPE_SQLITE) || (this.dbtype == SMMDBConn.DBTYPE_SQLITE2)) {
			// Example: "jdbc:sqlite:/data/app.db" keeps "/data/app.db" after the last colon, drops
			// ".db", and File.getName yields "app". Because the test is idx > 0, a dot at position
			// 0 is not treated as an extension.
			int idx = this.uri.lastIndexOf(":");
			String subname = "";
			if (idx >= 0)
				subname = this.uri.substring(idx + 1);
			else {
				subname = this.uri;
			}
			idx = subname.lastIndexOf(".");
			if (idx > 0)
				subname = subname.substring(0, idx);
			File f = new File(subname);
			reval = f.getName();
		}
		if (reval != null)
			return reval;
		throw new SMMException(SMMException.DB_ERROR,"DB type not supported for this operation");
	}

	public Class typeConversionFromModelToDb(Class x){
		// Every numeric and boolean type, floats and doubles included, maps to Integer; String and
		// all other classes map to String.
		if(x.equals(String.class)) return String.class; 
		if (x.equals(Integer.class) || x.equals(Integer.TYPE) || x.equals(Float.class) || x.equals(Float.TYPE) || x.equals(Double.TYPE) || x.equals(Double.class) 
				|| x.equals(Boolean.TYPE) || x.equals(Boolean.class) || x.equals(Short.TYPE) || x.equals(Short.class) || x.equals(Byte.TYPE) || x.equals(Byte.class) 
				|| x.equals(Long.class) || x.equals(Long.TYPE)) return Integer.class;
		else return String.class;

	}
	public Class typeConversionFromDbToModel(Class x){
		return null;
	}

	public String fieldTypeTranslation(Class x) throws SMMException {
		String reval = null;
		// Only the SQL family with a SQLite type yields a name. Any other combination, for
		// instance after setDbfamily(DBFAMILY_NOSQL), falls through to the exception.
		if (this.dbfamily == SMMDBConn.DBFAMILY_SQL) {
			if ((this.dbtype == SMMDBConn.DBTYPE_SQLITE) || (this.dbtype == SMMDBConn.DBTYPE_SQLITE2)) {
				// Integral and boolean types become INTEGER, float and double become REAL, and
				// everything else becomes VARCHAR.
				if (x.equals(Integer.class) || x.equals(Integer.TYPE) || x.equals(Boolean.TYPE) || x.equals(Boolean.class) || x.equals(Short.TYPE) || x.equals(Short.class) || x.equals(Byte.TYPE) || x.equals(Byte.class) || x.equals(Long.class) || x.equals(Long.TYPE))
					reval = "INTEGER";
				else if (x.equals(Float.class) || x.equals(Float.TYPE) || x.equals(Double.TYPE) || x.equals(Double.class))
					reval = "REAL";
				else
					reval = "VARCHAR";
			}
		}
		if (reval != null)
			return reval;
		throw new SMMException(SMMException.DB_ERROR,"Unsupported Field or DbType");
	}

	public String fieldTypeTranslation(Class x, int fieldsize)
			throws SMMException {
		String rval = fieldTypeTranslation(x);
		if ((this.dbtype == SMMDBConn.DBTYPE_SQLITE) || (this.dbtype == SMMDBConn.DBTYPE_SQLITE2)) {
			// Only a VARCHAR result gets a size, e.g. String with 64 gives VARCHAR(64); INTEGER
			// and REAL are returned unchanged.
			if ((rval.equals("TEXT")) || (rval.equals("VARCHAR")))
				rval = "VARCHAR(" + fieldsize + ")";
		}
		return rval;
	}

	public String getCurrentURI() {
		return this.uri;
	}

	/**
	 * Returns the shared connection as is; after disconnect it stays closed until connect or a
	 * query method reopens it.
	 */
	public Connection getConnection() {
		return mconn;
	}
}
