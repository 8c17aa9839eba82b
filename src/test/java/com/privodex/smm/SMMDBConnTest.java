/*
 * Checks the connection's lifecycle: the database name is taken from the file name without its
 * extension, disconnect closes the JDBC connection, and connect reopens the same file.
 * reinitConnection then switches to a new file, where table t does not exist, so the query throws
 * SMMException. A second test expects DBTYPE_MYSQL to be refused with "Unsupported DBTYPE" and
 * DB_ERROR.
 */
package com.privodex.smm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMMDBConnTest {
	@TempDir
	Path dir;

	@Test
	void connectsDisconnectsAndReinits() throws Exception {
		String uri = "jdbc:sqlite:" + dir.resolve("shop.db");
		SMMDBConn conn = new SMMDBConn(uri, SMMDBConn.DBTYPE_SQLITE);
		assertEquals("shop", conn.getDBName());
		assertEquals(uri, conn.getCurrentURI());
		conn.executeQuery("create table t (x INTEGER)", false);
		conn.disconnect();
		assertTrue(conn.getConnection().isClosed());
		conn.connect();
		// The reopened connection still sees table t, so the insert reports one changed row.
		assertEquals(1, conn.executeQuery("insert into t values (1)", false));
		conn.reinitConnection("jdbc:sqlite:" + dir.resolve("other.db"), SMMDBConn.DBTYPE_SQLITE);
		assertEquals("other", conn.getDBName());
		assertThrows(SMMException.class, () -> conn.executeRSQuery("select x from t"));
	}

	@Test
	void refusesUnsupportedType() {
		SMMException e = assertThrows(SMMException.class,
				() -> new SMMDBConn("jdbc:sqlite:" + dir.resolve("x.db"), SMMDBConn.DBTYPE_MYSQL));
		assertEquals("Unsupported DBTYPE", e.getMessage());
		assertEquals(SMMException.DB_ERROR, e.getSMMCode());
	}
}
