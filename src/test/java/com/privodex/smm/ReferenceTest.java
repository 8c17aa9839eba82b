/*
 * Tests references between models over one shared SQLite file. Pet refers to Owner through an
 * annotation with cascading deletion, and Lock refers to Owner through a blocking reference that
 * LockDao adds in code. City refers to Country through a string key, and Book refers to Shelf
 * through the deferred resolver. open() sets the reference flags before building the daos and then
 * creates the tables. flags() resets the flags to exactly FLAGS before each test. Rows are never
 * cleared, so each test's assertions use conditions tied to the rows that test made.
 */
package com.privodex.smm;

import static org.junit.jupiter.api.Assertions.*;

import com.privodex.smm.annotations.ExternalReference;
import com.privodex.smm.annotations.ExternalReferenceType;
import com.privodex.smm.annotations.Field;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferenceTest {
	@Model(name = "Owner", map = "owners")
	public static class Owner {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		private String name;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Model(name = "Pet", map = "pets")
	public static class Pet {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		@ExternalReference(externalObject = Owner.class, type = ExternalReferenceType.CASCADE_DELETION)
		private Integer owner;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Integer getOwner() { return owner; }
		public void setOwner(Integer owner) { this.owner = owner; }
	}

	/**
	 * Has no reference annotation, because LockDao adds the blocking reference. toString yields
	 * "lock N", which the blocked-deletion test looks for in the exception message.
	 */
	@Model(name = "Lock", map = "locks")
	public static class Lock {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		private Integer owner;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Integer getOwner() { return owner; }
		public void setOwner(Integer owner) { this.owner = owner; }
		public String toString() { return "lock " + id; }
	}

	/**
	 * The key is a string the caller sets, so countries are saved with the forced-key argument.
	 */
	@Model(name = "Country", map = "countries")
	public static class Country {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private String code;

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	@Model(name = "City", map = "cities")
	public static class City {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		@ExternalReference(externalObject = Country.class)
		private String country;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getCountry() { return country; }
		public void setCountry(String country) { this.country = country; }
	}

	/**
	 * Shelf and Book are used only by the deferred-resolver test, which builds the Book dao before
	 * the Shelf dao.
	 */
	@Model(name = "Shelf")
	public static class Shelf {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
	}

	@Model(name = "Book")
	public static class Book {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		@ExternalReference(externalObject = Shelf.class)
		private Integer shelf;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Integer getShelf() { return shelf; }
		public void setShelf(Integer shelf) { this.shelf = shelf; }
	}

	public static class PetDao extends GenericDao<Pet, Integer> {
		/**
		 * Collects the deleted objects passed to the handler; the cascade test reads the first
		 * entry.
		 */
		final List<Object> deleting = new ArrayList<>();

		public PetDao(SMMDBConn conn) throws SMMException {
			super(Pet.class, conn);
		}

		@Override
		public void customDeletionEventHandling(Object deletingObject, GenericDao<?, ?> generatorDao, boolean pretend,
				boolean alreadyHandled) {
			// Records only calls that are not pretend runs and are marked as already handled.
			if (!pretend && alreadyHandled)
				deleting.add(deletingObject);
		}
	}

	public static class LockDao extends GenericDao<Lock, Integer> {
		public LockDao(SMMDBConn conn) throws SMMException {
			super(Lock.class, conn);
			// Registers at construction a blocking reference from this model's owner field to
			// Owner.
			addExternalReference(Owner.class, "owner", ExternalReferenceType.BLOCK_DELETION);
		}
	}

	static final int FLAGS = GenericDao.DLOPTION_ENABLE_DAOLEVEL_REF | GenericDao.DLOPTION_ENABLE_MANUAL_REF
			| GenericDao.DLOPTION_ENABLE_EXECUTE;

	@TempDir
	static Path dir;
	static SMMDBConn conn;
	static GenericDao<Owner, Integer> owners;
	static PetDao pets;
	static LockDao locks;
	static GenericDao<Country, String> countries;
	static GenericDao<City, Integer> cities;

	@BeforeAll
	static void open() throws Exception {
		GenericDao.enableDLFlag(FLAGS);
		conn = new SMMDBConn("jdbc:sqlite:" + dir.resolve("refs.db"), SMMDBConn.DBTYPE_SQLITE);
		owners = new GenericDao<>(Owner.class, conn);
		pets = new PetDao(conn);
		locks = new LockDao(conn);
		countries = new GenericDao<>(Country.class, conn);
		cities = new GenericDao<>(City.class, conn);
		GenericDao.createAllTables();
	}

	@BeforeEach
	void flags() {
		// Clearing every flag and then setting FLAGS drops extras, such as checkref or the
		// deferred resolver, that an earlier test turned on.
		GenericDao.disableDLFlag(GenericDao.getDLOptions());
		GenericDao.enableDLFlag(FLAGS);
	}

	static Owner owner(String name) throws Exception {
		Owner o = new Owner();
		o.setName(name);
		owners.save(o);
		return o;
	}

	static Pet pet(Integer owner) throws Exception {
		Pet p = new Pet();
		p.setOwner(owner);
		pets.save(p);
		return p;
	}

	static City city(String country) throws Exception {
		City c = new City();
		c.setCountry(country);
		cities.save(c);
		return c;
	}

	@Test
	void cascadeDeletesReferencingRows() throws Exception {
		Owner ann = owner("Ann");
		Owner bob = owner("Bob");
		pet(ann.getId());
		pet(ann.getId());
		pet(bob.getId());
		// Deleting by condition cascades too: the first owner's two pets go, and the second
		// owner's pet stays.
		owners.deleteOnCondition("name = 'Ann'");
		assertNull(owners.getElement(ann.getId()));
		assertEquals(0, pets.countOnCondition("owner = " + ann.getId()));
		assertEquals(1, pets.countOnCondition("owner = " + bob.getId()));
		assertEquals(ann.getId(), ((Owner) pets.deleting.get(0)).getId());
	}

	@Test
	void blockedDeletionNamesReferencingRowsAndDeletesNothing() throws Exception {
		Owner carl = owner("Carl");
		pet(carl.getId());
		Lock lock = new Lock();
		lock.setOwner(carl.getId());
		locks.save(lock);
		// This owner has a pet, which would cascade, and a lock, which blocks. The block wins: a
		// TYPE_BLOCKED error naming the lock is thrown, and neither the owner nor the pet is
		// deleted.
		DeletionException e = assertThrows(DeletionException.class, () -> owners.deleteByPk(carl.getId()));
		assertEquals(DeletionException.TYPE_BLOCKED, e.getType());
		assertTrue(e.getMessage().contains("lock " + lock.getId()), e.getMessage());
		assertNotNull(owners.getElement(carl.getId()));
		assertEquals(1, pets.countOnCondition("owner = " + carl.getId()));
		assertThrows(DeletionException.class, () -> owners.deleteElement(carl));
	}

	@Test
	void cascadeFromStringKeyWithQuote() throws Exception {
		Country ob = new Country();
		ob.setCode("O'B");
		Country it = new Country();
		it.setCode("IT");
		// The forced-key save keeps the given codes, including the one with a quote.
		countries.save(new Country[] { ob, it }, true);
		city("O'B");
		city("O'B");
		city("IT");
		countries.deleteElement(ob);
		assertNull(countries.getElement("O'B"));
		// The cascade must carry the quoted key through to the cities delete. Only the city under
		// IT remains, and this is the only test that makes cities.
		assertEquals(0, cities.countOnCondition("country = 'O''B'"));
		assertEquals(1, cities.countAll());
	}

	@Test
	void checkRefOnSaveRefusesUnknownRow() throws Exception {
		// With checkref on save, a pet pointing 1000 past an existing owner id is refused with
		// FIELD_INVALID_OBJ_REFERRED.
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_CHECKREF_ONSAVE);
		Owner dora = owner("Dora");
		pet(dora.getId());
		SMMValidationException e = assertThrows(SMMValidationException.class, () -> pet(dora.getId() + 1000));
		assertEquals(SMMValidationException.FIELD_INVALID_OBJ_REFERRED, e.getErrortype());
		// Pets from earlier tests point to smaller owner ids, so one matching pet proves the
		// refused pet was not written.
		assertEquals(1, pets.countOnCondition("owner >= " + dora.getId()));
	}

	@Test
	void deferredResolverLinksDaosMadeBeforeTheirReferredOne() throws Exception {
		// The Book dao is built before the Shelf dao it refers to; defferedResolversChain links
		// them once both exist.
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_DEFERRED_RESOLVER);
		GenericDao<Book, Integer> books = new GenericDao<>(Book.class, conn);
		GenericDao<Shelf, Integer> shelves = new GenericDao<>(Shelf.class, conn);
		GenericDao.defferedResolversChain();
		books.createTable();
		shelves.createTable();
		Shelf s = new Shelf();
		s.setId(7);
		shelves.save(s, true);
		Book b = new Book();
		b.setShelf(s.getId());
		books.save(b);
		shelves.deleteElement(s);
		// The reference carries no type, yet deleting shelf 7 leaves no books, as asserted here.
		assertEquals(0, books.countAll());
	}
}
