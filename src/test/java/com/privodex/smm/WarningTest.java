/*
 * Checks how dao warnings are routed and how the writers store them. In the first test, a warning
 * reaches a writer only when the generation flag is on and the writers are enabled. It goes to the
 * dao's personal writer once one is set, and otherwise to the shared general writer. The second
 * test shows the standard writer keeping every warning grouped by its related object and cloning
 * each one to a mono writer that keeps only the last. The dummy writer keeps none, and a warning
 * without a related object is refused.
 */
package com.privodex.smm;

import static org.junit.jupiter.api.Assertions.*;

import com.privodex.smm.annotations.Field;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;
import com.privodex.smm.warn.SMMWarning;
import com.privodex.smm.warn.impl.DummyWarningOutputWriter;
import com.privodex.smm.warn.impl.MonoWarnOutputWriter;
import com.privodex.smm.warn.impl.StandardNonThreadSafeWarnOutputWriter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarningTest {
	@Model(name = "Note")
	public static class Note {
		@Field(attributes = FieldAttribute.PRIMARY_KEY)
		private Integer id;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
	}

	@TempDir
	Path dir;

	@Test
	void daoWarningsReachPersonalElseGeneralWriterWhenEnabled() throws Exception {
		GenericDao<Note, Integer> dao = new GenericDao<>(Note.class,
				new SMMDBConn("jdbc:sqlite:" + dir.resolve("notes.db"), SMMDBConn.DBTYPE_SQLITE));
		StandardNonThreadSafeWarnOutputWriter general = new StandardNonThreadSafeWarnOutputWriter();
		GenericDao.setWarningOutputWriter(general);
		// First case: the writers are enabled but the generation flag is off.
		GenericDao.disableDLFlag(GenericDao.DLOPTION_ENABLE_WARNING_GENERATION);
		GenericDao.spanWarningWriterEnable(true);
		dao.putWarning("flag off", dao);
		GenericDao.enableDLFlag(GenericDao.DLOPTION_ENABLE_WARNING_GENERATION);
		// Second case: the flag is on but this dao's writer is disabled; neither warning reaches
		// the general writer.
		dao.setWarningWriterEnable(false);
		dao.putWarning("dao off", dao);
		assertTrue(general.getAllWarnings().isEmpty());
		// The span-wide enable turns the dao's writer back on after the dao-level disable.
		GenericDao.spanWarningWriterEnable(true);
		dao.putWarning("general", dao);
		assertEquals("general", general.getLastWarning().getMessage());
		MonoWarnOutputWriter personal = new MonoWarnOutputWriter();
		dao.setPersonalOutputWriter(personal);
		dao.putWarning("personal", dao);
		assertEquals("personal", personal.getLastWarning().getMessage());
		// The personal writer took the last warning instead of the general writer, which still
		// holds only "general".
		assertEquals(1, general.getAllWarnings().size());
	}

	@Test
	void writersKeepListLastOrNothing() throws Exception {
		StandardNonThreadSafeWarnOutputWriter standard = new StandardNonThreadSafeWarnOutputWriter();
		MonoWarnOutputWriter mono = new MonoWarnOutputWriter();
		standard.setWarningOutputWriterToCloneTo(mono);
		standard.putWarning("a1", "A");
		standard.putWarning("b1", "B");
		standard.putWarning("a2", "A");
		assertEquals(2, standard.getWarningsRelatedTo("A").size());
		assertEquals("a2", standard.getLastWarning().getMessage());
		// The last warning relates to A, so this returns A's warnings, a1 and a2.
		assertEquals(standard.getWarningsRelatedTo("A"), standard.getLastWarningRelatedToSameObject());
		// The mono writer received all three clones but keeps only the latest.
		assertEquals(1, mono.getAllWarnings().size());
		assertEquals("a2", mono.getLastWarning().getMessage());
		standard.clearWarningsRelatedTo("A");
		// Clearing A's warnings leaves only b1.
		assertEquals(1, standard.getAllWarnings().size());
		DummyWarningOutputWriter dummy = new DummyWarningOutputWriter();
		dummy.putWarning("lost", "A");
		assertNull(dummy.getLastWarning());
		assertThrows(SMMException.class, () -> new SMMWarning("no object", null));
	}
}
