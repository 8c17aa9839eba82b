/*
 * Walks once through the mapper from end to end. It declares two annotated models, where Book's
 * author_id column refers to Author with cascading deletion, and sets the reference and execution
 * flags before any dao is built. It then opens a SQLite file named by the first argument (or
 * demo.db), builds one dao per model on that connection and creates the registered tables. Finally
 * it saves, updates, reads and counts rows, then deletes one author. The order is needed: flags
 * before daos, daos before createAllTables, and authors saved before books so that their ids exist
 * to copy.
 */
import com.privodex.smm.GenericDao;
import com.privodex.smm.SMMDBConn;
import com.privodex.smm.annotations.ExternalReference;
import com.privodex.smm.annotations.ExternalReferenceType;
import com.privodex.smm.annotations.Field;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;

/**
 * The one short example of a caller of SMM: two models, one referring to the other,
 * their tables, a few rows saved, updated, read, counted, and a deletion with its cascade.
 * Run: java -cp "target/classes:target/dependency/*" example/Example.java demo.db
 */
public class Example {
	/**
	 * Maps to table authors; id stays null until the first save fills it in, which the book helper
	 * below relies on.
	 */
	@Model(name = "Author", map = "authors")
	public static class Author {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field(size = 80)
		private String name;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String toString() { return "Author " + id + " " + name; }
	}

	@Model(name = "Book", map = "books")
	public static class Book {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;
		@Field
		private String title;
		/**
		 * The column is stored as author_id; the cascade type means deleting an Author also
		 * removes every book whose author_id holds that author's id, as the final print shows.
		 */
		@Field(map = "author_id")
		@ExternalReference(externalObject = Author.class, type = ExternalReferenceType.CASCADE_DELETION)
		private Integer author;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public Integer getAuthor() { return author; }
		public void setAuthor(Integer author) { this.author = author; }
		public String toString() { return "Book " + id + " '" + title + "' of author " + author; }
	}

	/**
	 * Copies the author's id, so the author must already be saved; an unsaved author would leave
	 * author_id null.
	 */
	private static Book book(String title, Author author) {
		Book b = new Book();
		b.setTitle(title);
		b.setAuthor(author.getId());
		return b;
	}

	public static void main(String[] args) throws Exception {
		// references resolved when the daos are made, listeners registered, deletions executed
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_DAOLEVEL_REF | GenericDao.DLOPTION_ENABLE_MANUAL_REF
				| GenericDao.DLOPTION_ENABLE_EXECUTE);
		SMMDBConn conn = new SMMDBConn("jdbc:sqlite:" + (args.length > 0 ? args[0] : "demo.db"), SMMDBConn.DBTYPE_SQLITE);
		GenericDao<Author, Integer> authors = new GenericDao<>(Author.class, conn);
		GenericDao<Book, Integer> books = new GenericDao<>(Book.class, conn);
		GenericDao.createAllTables();
		System.out.println("tables created in database " + conn.getDBName());

		Author dante = new Author();
		dante.setName("Dante");
		Author manzoni = new Author();
		manzoni.setName("Manzoni");
		// One array save inserts both rows and writes each generated id back into its object.
		authors.save(new Author[] { dante, manzoni });
		System.out.println("saved " + dante + " and " + manzoni);
		Book comedy = book("Commedia", dante);
		books.save(new Book[] { comedy, book("Vita Nova", dante), book("I promessi sposi", manzoni) });
		System.out.println("saved " + comedy + " and two more books");

		comedy.setTitle("Divina Commedia");
		// comedy already has an id, so this save updates that row instead of inserting a fourth
		// book.
		books.save(comedy);
		System.out.println("updated, read back: " + books.getElement(comedy.getId()));
		for (Book b : books.getAllElements())
			System.out.println("  " + b);
		System.out.println("count: " + authors.countAll() + " authors, " + books.countAll() + " books");

		// The first author owns two of the three books, so the counts drop from 2 authors and 3
		// books to 1 author and 1 book.
		authors.deleteElement(dante);
		System.out.println("deleted " + dante + " with his books: " + authors.countAll() + " authors, "
				+ books.countAll() + " books left " + books.getAllElements());
		// Closed only after the last count and read, which still use this connection.
		conn.disconnect();
	}
}
