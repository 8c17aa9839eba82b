/*
 * Checks that a dao on a connection opened as DBTYPE_SQLITE2 works end to end. It creates the
 * table, inserts two rows that get consecutive generated keys, reads the second back by key and
 * counts both. The test has its own database file.
 */
package com.privodex.smm;

import static org.junit.jupiter.api.Assertions.*;

import com.privodex.smm.annotations.Field;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyTypeTest {
	@Model(name = "Tag", map = "tags")
	public static class Tag {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		private String label;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
	}

	@TempDir
	Path dir;

	@Test
	void createsSavesAndReadsOverSqlite2Connection() throws Exception {
		SMMDBConn conn = new SMMDBConn("jdbc:sqlite:" + dir.resolve("legacy.db"), SMMDBConn.DBTYPE_SQLITE2);
		GenericDao<Tag, Integer> tags = new GenericDao<>(Tag.class, conn);
		tags.createTable();
		Tag a = new Tag();
		a.setLabel("first");
		Tag b = new Tag();
		b.setLabel("second");
		// Keys are handed out in array order, so b's key is one more than a's.
		tags.save(new Tag[] { a, b });
		assertEquals(a.getId() + 1, b.getId());
		assertEquals("second", tags.getElement(b.getId()).getLabel());
		assertEquals(2, tags.countAll());
	}
}
