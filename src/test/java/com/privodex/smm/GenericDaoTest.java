/*
 * Tests GenericDao against one SQLite file in a temporary directory that every test shares. open()
 * builds a single ItemDao, which also registers it, and creates its table once. clean() runs
 * before each test: it switches off every global DL flag and deletes all rows, so each test starts
 * empty and turns on only the flags it needs. The flags, registry and logger are static GenericDao
 * state, so a test that changes the registry puts it back in a finally block. The tests cover
 * model parsing, generated DDL, insert and update through save, typed reads, validation, unique
 * checks, the registry and logging.
 */
package com.privodex.smm;

import static org.junit.jupiter.api.Assertions.*;

import com.privodex.smm.annotations.Field;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;
import com.privodex.smm.annotations.TableIndex;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericDaoTest {
	/**
	 * Five annotated fields, matching the 5 that mapsModel expects: a key stored as item_id, a
	 * unique name of size 40 with its own index, and three nullable fields, one of them defaulting
	 * to 1.
	 */
	@Model(name = "Item", map = "items")
	public static class Item {
		@Field(map = "item_id", attributes = { FieldAttribute.PRIMARY_KEY, FieldAttribute.UNIQUE })
		private Integer id;
		@Field(attributes = { FieldAttribute.UNIQUE, FieldAttribute.REGULAR_FIELD }, size = 40)
		@TableIndex(names = "items_by_name")
		private String name;
		@Field(nullable = true)
		private Long big;
		@Field(nullable = true, attributes = {})
		private Double price;
		@Field(nullable = true, defvalue = "1")
		private Boolean active;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getBig() { return big; }
		public void setBig(Long big) { this.big = big; }
		public Double getPrice() { return price; }
		public void setPrice(Double price) { this.price = price; }
		public Boolean getActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
	}

	/**
	 * validatesNonNullableAndCustomRules turns on the custom validation flag before it relies on
	 * this hook.
	 */
	public static class ItemDao extends GenericDao<Item, Integer> {
		public ItemDao(SMMDBConn conn) throws SMMException {
			super(Item.class, conn);
		}

		@Override
		protected void customValidationProcedure(Item m) throws SMMValidationException {
			// Comparing on the literal means a null name passes this rule and is left to the
			// non-null check.
			if ("forbidden".equals(m.getName()))
				throw SMMValidationException.produceSpecificError("name not allowed", "name");
		}
	}

	/**
	 * Used only while the registry is off, so two daos for it can be built without a registry
	 * error.
	 */
	@Model(name = "Unregistered")
	public static class Unregistered {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
	}

	public static class NoModel {
	}

	@Model(name = "NoField")
	public static class NoField {
		private Integer id;
	}

	@Model(name = "NoSetter")
	public static class NoSetter {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;

		public Integer getId() { return id; }
	}

	@TempDir
	static Path dir;
	static SMMDBConn conn;
	static ItemDao dao;

	/**
	 * Builds the only registered dao for Item; registryFindsDaosAndRefusesASecondOne depends on
	 * that.
	 */
	@BeforeAll
	static void open() throws Exception {
		conn = new SMMDBConn("jdbc:sqlite:" + dir.resolve("items.db"), SMMDBConn.DBTYPE_SQLITE);
		dao = new ItemDao(conn);
		dao.createTable();
	}

	@BeforeEach
	void clean() throws Exception {
		// Passing the current option mask switches off whatever flags earlier tests left on.
		GenericDao.disableDLFlag(GenericDao.getDLOptions());
		// The condition "1" is true for every row, so the shared table is emptied.
		dao.deleteOnCondition("1");
	}

	static Item item(String name, Long big, Double price, Boolean active) {
		Item i = new Item();
		i.setName(name);
		i.setBig(big);
		i.setPrice(price);
		i.setActive(active);
		return i;
	}

	/**
	 * Runs save, requires it to throw a validation error and returns that error's type code.
	 */
	static int validationError(Item m) {
		return assertThrows(SMMValidationException.class, () -> dao.save(m)).getErrortype();
	}

	@Test
	void mapsModel() {
		assertEquals("Item", dao.getMyName());
		assertEquals("items", dao.getTableName());
		assertEquals("item_id", dao.getPrimaryKey().getColumnName());
		assertEquals(5, dao.getSMMFields().size());
	}

	@Test
	void refusesModelWithoutModelFieldOrAccessors() {
		for (Class<?> c : new Class<?>[] { NoModel.class, NoField.class, NoSetter.class })
			assertEquals(SMMException.MODEL_PARSING_ERROR,
					assertThrows(SMMException.class, () -> new GenericDao<>(c, conn)).getSMMCode(), c.getSimpleName());
	}

	@Test
	void createsTablesWithKeysConstraintsDefaultsAndIndexes() throws Exception {
		GenericDao.createAllTables();
		// Ordering by name puts items before items_by_name, so the first row is the table DDL and
		// the second the index.
		ResultSet rs = conn.executeRSQuery("select sql from sqlite_master where name in ('items', 'items_by_name') order by name");
		assertTrue(rs.next());
		String sql = rs.getString("sql");
		// These substrings match the generated text exactly, double spaces included, so any change
		// in spacing fails the test.
		assertTrue(sql.contains("item_id INTEGER  primary key  autoincrement"), sql);
		assertTrue(sql.contains("name VARCHAR(40) UNIQUE  NOT NULL"), sql);
		assertTrue(sql.contains("price REAL"), sql);
		assertTrue(sql.contains("active INTEGER DEFAULT 1"), sql);
		assertTrue(rs.next());
		assertEquals("CREATE INDEX items_by_name ON items(name)", rs.getString("sql"));
		conn.closeResultSet(rs);
	}

	@Test
	void savesInsertsUpdatesAndForcedKeys() throws Exception {
		// 5000000000 is past the int range, so big must be stored as a long, and the quote in
		// O'Brien must survive the SQL; the count below looks it up as 'O''Brien'.
		Item a = item("O'Brien", 5000000000L, 2.5, true);
		dao.save(a);
		assertNotNull(a.getId());
		a.setPrice(3.5);
		dao.save(a);
		Item b = item("forced", null, null, false);
		b.setId(50);
		// The true argument keeps the given key 50 instead of taking a generated one.
		dao.save(b, true);
		List<Item> more = new ArrayList<>(List.of(item("c", null, null, null), item("d", null, null, null)));
		dao.save(more);
		dao.save(new Item[] { item("e", null, null, null) });
		assertEquals("forced", dao.getElement(50).getName());
		assertEquals(more.get(0).getId() + 1, more.get(1).getId());
		// Five rows: a (inserted, then updated), b, c, d and e.
		assertEquals(5, dao.countAll());
		assertEquals(3.5, dao.getElement(a.getId()).getPrice());
		assertEquals(1, dao.countOnCondition("active = 1 and name = 'O''Brien'"));
		// Boolean true is stored as 1 and false as 0.
		assertEquals(1, dao.countOnCondition("active = 0 and item_id = 50"));
	}

	@Test
	void readsAndCountsInJavaTypes() throws Exception {
		dao.save(new Item[] { item("a", 5000000000L, 1.25, true), item("b", 7L, 3.0, false) });
		Item a = dao.getElements("where name = 'a'").get(0);
		assertEquals(Long.valueOf(5000000000L), a.getBig());
		assertEquals(Double.valueOf(1.25), a.getPrice());
		assertEquals(Boolean.TRUE, a.getActive());
		// The two array elements get consecutive keys, so a + 1 is b and a + 2 has no row, which
		// reads back as null.
		assertEquals(Boolean.FALSE, dao.getElement(a.getId() + 1).getActive());
		assertNull(dao.getElement(a.getId() + 2));
		assertEquals(2, dao.getAllElements().size());
		assertEquals(2, dao.countAll());
		assertEquals(1, dao.countOnCondition("price > 2"));
	}

	@Test
	void validatesNonNullableAndCustomRules() throws Exception {
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION | GenericDao.DLOPTION_ENABLE_VALIDATION_ONSAVE
				| GenericDao.DLOPTION_ENABLE_CUSTOM_VALIDATION);
		// Calls validateModel directly; a name holding only a space counts as null.
		assertEquals(SMMValidationException.FIELD_CANNOT_BE_NULL,
				assertThrows(SMMValidationException.class, () -> dao.validateModel(item(" ", null, null, null))).getErrortype());
		assertEquals(SMMValidationException.FIELD_CANNOT_BE_NULL, validationError(item(null, null, null, null)));
		assertEquals(SMMValidationException.FIELD_SPECIFIC_FORMAT_ERROR, validationError(item("forbidden", null, null, null)));
		// None of the rejected saves wrote a row.
		assertEquals(0, dao.countAll());
	}

	@Test
	void checksUniqueOnInsertAndUpdate() throws Exception {
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION | GenericDao.DLOPTION_ENABLE_VALIDATION_ONSAVE
				| GenericDao.DLOPTION_ENABLE_UNIQUE_CHECKS_ONSAVE);
		Item a = item("a", null, null, null);
		Item b = item("b", null, null, null);
		dao.save(new Item[] { a, b });
		// A new row with an existing name is refused on insert, and renaming b to a is refused on
		// update.
		assertEquals(SMMValidationException.FIELD_UNIQUE_CONSTRAINT_VIOLATION, validationError(item("a", null, null, null)));
		b.setName("a");
		assertEquals(SMMValidationException.FIELD_UNIQUE_CONSTRAINT_VIOLATION, validationError(b));
		a.setPrice(9.0);
		// Saving a again with its own unchanged name is not taken as a clash with itself.
		dao.save(a);
		assertEquals(9.0, dao.getElement(a.getId()).getPrice());
		assertEquals(1, dao.countOnCondition("name = 'b'"));
	}

	@Test
	void registryFindsDaosAndRefusesASecondOne() throws Exception {
		assertSame(dao, GenericDao.registryLookup(Item.class));
		assertSame(dao, GenericDao.genericDaoForClass(ItemDao.class));
		assertSame(dao, GenericDao.genericDaoForName(ItemDao.class.getName()));
		// A second dao for a model that already has a registered dao is refused with
		// REGISTRY_ERROR.
		assertEquals(SMMException.REGISTRY_ERROR,
				assertThrows(SMMException.class, () -> new GenericDao<>(Item.class, conn)).getSMMCode());
		// With the registry off, two daos for one class are allowed and neither is recorded;
		// finally turns it back on for the other tests.
		GenericDao.enableRegistry(false);
		try {
			new GenericDao<>(Unregistered.class, conn);
			new GenericDao<>(Unregistered.class, conn);
			assertNull(GenericDao.registryLookup(Unregistered.class));
		} finally {
			GenericDao.enableRegistry(true);
		}
	}

	@Test
	void logsToTheGivenLogger() {
		List<String> seen = new ArrayList<>();
		Logger logger = Logger.getAnonymousLogger();
		// Keeps the records off the console; the handler below only collects their messages.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) { seen.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		});
		GenericDao.useLogger(logger);
		GenericDao.enableLogging(true);
		GenericDao.log("saved");
		GenericDao.enableLogging(false);
		GenericDao.log("hidden");
		// Messages carry the prefix "[GDAO] ", and the one logged after logging was disabled is
		// dropped.
		assertEquals(List.of("[GDAO] saved"), seen);
	}
}
