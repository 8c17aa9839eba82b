/*
 * Maps an annotated model class onto one SQL table and runs inserts, updates, selects, counts,
 * deletes and table creation by building SQL text from the model's values. The constructor
 * inspects the model's annotated fields once. That fills the field lists, lookup maps and
 * statement prefixes that later queries read, and then the instance is recorded in static
 * registries keyed by model class and by DAO class. Behaviour is switched by a static bit mask of
 * DLOPTION flags shared by all instances. Deletions go through a listener chain: a DAO referencing
 * another model registers with that model's DAO, and each delete runs a pretend pass, in which
 * listeners may block, before the real pass that deletes or cascades.
 */
package com.privodex.smm;

import com.privodex.smm.annotations.ExternalReferenceType;
import com.privodex.smm.annotations.FieldAttribute;
import com.privodex.smm.annotations.Model;
import com.privodex.smm.annotations.TableIndex;
import com.privodex.smm.warn.SMMWarning;
import com.privodex.smm.warn.WarningOutputWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Questa classe riceve un modello e un modello dati.
 * GenericDao e' l'accessore per il database. Effettua un'ispezione della classe modello per determinare quali siano i campi mappati
 * e quale sia il campo primarykey.
 * GenericDao opera sul database cercando una tabella che abbia mappatura con il modello e provvedendo ad effettuare operazioni di select, delete, insert generic.
 * La classe dispone di diversi set di metodi. Alcuni sono orientati az una determinata tabella (i metodi che non richiedono una query generica).
 * Dei metodi "free" che possono lavorare su tabelle diverse da quella mappata con il modello. Tali metodi comunque accettano come argomento un tipo di modello.
 * Vengono utilizzati principalmente per effettuare cast.
 * Alcuni metodi diventano incongruenti se il tipo di supporto non e' lo stesso del relativo modello.
 * @param MODELTYPE { il tipo di modello mappato nella classe }
 * @param PRIMARYKEY { il tipo di valore che utilizza la chiave primaria }
 */
public class GenericDao<MODELTYPE,PRIMARYKEY> implements DeletionListener,DeletionEventProducer 
{
    /**
     * Connection used for every statement; its database family and type decide which SQL prefixes
     * are built and how values are read back from result sets.
     */
    private SMMDBConn myConnection;
    /**
     * All mapped fields in the order the declared fields were visited, primary key included; the
     * column order of every SELECT and forced INSERT follows this list.
     */
    private List<SMMField> myFields;
    private String tablename;
    private Class<MODELTYPE> modeltype;
    private HashMap<String,SMMField> colnameHash;
    private HashMap<String,SMMField> fieldnameHash;
    /**
     * Field flagged PRIMARY_KEY; if several are flagged, the last one visited is kept here, while
     * all of them are left out of the non-key list.
     */
    private SMMField pk;
    /**
     * Mapped fields minus those flagged as primary key; used for plain inserts, updates and
     * insert-time validation.
     */
    private List<SMMField> myFieldWithoutPk;
    /**
     * Templates built once during inspection with %s and %d placeholders; with columns id (key),
     * name stored as text and age stored as a number, and a single-quote enclosure, the update
     * template reads UPDATE t set name = '%s',age = %d where id = %d;
     */
    private String updatePreparedStatement;
    private String insertPrequery;
    /**
     * Comma-separated list of every mapped column, for example id,name,age, which selectFree later
     * splits to map result columns back to fields.
     */
    private String fieldListForSelect;
    /**
     * SELECT over every mapped column with no condition; getElements appends its where text to
     * this.
     */
    private String selectFullPrequery;
    private String forcedInsertPrequery;
    private String insertPreparedStatement;
    private String forcedInsertPreparedStatement;
    private String fullFieldList;
    private String fieldListWithoutPk;
    /**
     * Column name to Java field type, passed to ResultSet.getObject as the type map when rows are
     * read from non-SQLite databases.
     */
    private Map<String,Class<?>> colmapping;
    /**
     * Index name to the fields declaring it in TableIndex; a field listing two names appears in
     * both collections. Read only by createTable for the SQLite types.
     */
    private Map<String,Collection<SMMField>> tableIndexes;
    /**
     * The registry starts enabled; while it is off, constructors do not register and
     * annotation-driven reference resolution throws.
     */
    private static boolean enableRegistry=true;
    /**
     * Model class to its DAO; addToRegistry rejects a second DAO for the same model class.
     */
    private static HashMap<Class<?>,GenericDao<?,?>> registry =new HashMap<Class<?>,GenericDao<?, ?>>();
    /**
     * DAO runtime class to instance; only the model map is checked for duplicates, so a later DAO
     * of the same class replaces the earlier entry here.
     */
    private static HashMap<Class<?>,GenericDao<?,?>> registryGDaoClass =new HashMap<Class<?>,GenericDao<?, ?>>();
    /**
     * Logging needs both this switch and a logger supplied through useLogger.
     */
    private static boolean loggingEnabled=false;
    private static Logger logf;
    /**
     * DAOs told before this DAO deletes rows; filled only by addDeletionListener, which accepts
     * entries only while DLOPTION_ENABLE_MANUAL_REF is set.
     */
    private List<DeletionListener> deletionListeners;
    /**
     * References this DAO holds to other models, keyed by the referred model class, so at most one
     * reference per referred class is kept.
     */
    private HashMap<Class<?>,ExternalReference> externalReferences;
    /**
     * Global option mask shared by all instances; starting at zero, every DLOPTION feature is off
     * until enabled.
     */
    private static int dloptions=0;
    /**
     * Each option is a distinct power of two, so options combine with | and are tested bit by bit;
     * enabling 4 and 8 gives a mask of 12.
     */
    public static final int DLOPTION_ENABLE_DAOLEVEL_REF=1;
    public static final int DLOPTION_ENABLE_MANUAL_REF=2;
    public static final int DLOPTION_ENABLE_EXECUTE=4;
    public static final int DLOPTION_ENABLE_ROLLBACK=8;
    public static final int DLOPTION_ENABLE_CHECKREF_ONSAVE=16;
    public static final int DLOPTION_ENABLE_VALIDATION=32;
    public static final int DLOPTION_ENABLE_CUSTOM_VALIDATION=64;
    public static final int DLOPTION_ENABLE_VALIDATION_ONSAVE=128;
    public static final int DLOPTION_ENABLE_DEFERRED_RESOLVER=256;
    public static final int DLOPTION_ENABLE_WARNING_GENERATION=512;
    public static final int DLOPTION_ENABLE_UNIQUE_CHECKS_ONSAVE=1024;
    
    private static WarningOutputWriter wow; // warning output writer
    private boolean warningEnable; // warnings for this instance
    private WarningOutputWriter personalOutputWriter; // warning output writer for private use override defaults
    /**
     * Whole-string patterns for subclasses using matchAgainst: digits only such as 007; one
     * optional sign then digits such as -12; letters only in any case, empty allowed; word
     * characters (letters, digits, underscore), empty allowed.
     */
    protected static final Pattern VALDIATION_PATTERN_NATURAL_NUMBER=Pattern.compile("^[0-9]+$");
    protected static final Pattern VALIDATION_PATTERN_INTEGER_NUMBER=Pattern.compile("^[+-]{0,1}[0-9]+$");
    protected static final Pattern VALIDATION_PATTERN_EMPTY_ALPHASTRING=Pattern.compile("^[a-z]*$",Pattern.CASE_INSENSITIVE);
    protected static final Pattern VALIDATION_PATTERN_EMPTY_ALPHANUMERICSTRING=Pattern.compile("^\\w*$");
    /**
     * Display name from the Model annotation, or the simple class name; used in validation and
     * deletion messages.
     */
    private String myName;
    
    
    /**
     * Imposta il warning output writer da utilizzare su tutte le gendao's in caso non sia previsto uno personalizzato.
     * @param writer
     */
    public static void setWarningOutputWriter(WarningOutputWriter writer) {
        // Shared writer for every DAO without a personal writer; while it is null, such DAOs drop
        // their warnings.
        wow=writer;
    }
    
    /**
     * imposta il warning output writer personale
     * @param pwriter
     */
    public final void setPersonalOutputWriter(WarningOutputWriter pwriter) {
        // Takes precedence over the shared writer in putWarning.
        this.personalOutputWriter=pwriter;
    }
    /**
     * ritorna il warning output writer privato per tarare le operazioni della gendao
     * @return 
     */
    public final WarningOutputWriter getPersonalOutputWriter(){
        return this.personalOutputWriter;
    }
    /**
     * ritorna il warning output writer standard per la gdao che lo chiede
     * @return 
     */
    public final static WarningOutputWriter getGeneralOutputWriter(){
        return wow;
    }
    
    /**
     * è true se i warning vengono accodati per la gdao
     * @return 
     */
    public final boolean isWarningWriterEnabled(){
        // Starts false because the constructor clears it, so each DAO must opt in to warnings.
        return warningEnable;
    }
    
    /** definisce sulla gdao se i warning vengono direzionati in un output writer
     * 
     * @param enable 
     */
    public final void setWarningWriterEnable(boolean enable){
        this.warningEnable=enable;
    }
    
    /**
     * Applies the per-instance switch to every DAO in the model registry; with the registry
     * disabled nothing changes, and DAOs created later start with warnings off.
     */
    public static final void spanWarningWriterEnable(boolean enable){
        if(enableRegistry){
            for(GenericDao<?,?> gdao:registry.values()){
                gdao.setWarningWriterEnable(enable);
            }
        }
    }
    
    /**
     * Wraps the text and related object in an SMMWarning; an Exception while building or writing
     * it is printed rather than thrown, so the calling operation continues.
     */
    protected final void putWarning(String warning,Object referredWarning)
    {
        // Checked here as well as in the overload so no SMMWarning is built while warnings are
        // off.
        if(isDLFlag(DLOPTION_ENABLE_WARNING_GENERATION) && this.isWarningWriterEnabled())
        {
            try{
                this.putWarning(new SMMWarning(warning,referredWarning));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /** wrtie warning in specified output writer if activated
     * 
     * @param warning 
     */
    protected final void putWarning(SMMWarning warning) {
        // Both the global WARNING_GENERATION option and this instance's switch must be on.
        if(isDLFlag(DLOPTION_ENABLE_WARNING_GENERATION) && this.isWarningWriterEnabled())
        {
            // A personal writer wins; the shared writer is used only when none is set, and with
            // neither the warning is dropped.
            if(this.personalOutputWriter!=null)
            {
                this.personalOutputWriter.putWarning(warning);
            } else 
            if(GenericDao.wow!=null)
            {
                wow.putWarning(warning);
            }
        }
    }
    
    /**
     * ritorna vero se la stringa soddisfa il pattern
     * @param p pattern 
     * @param s stringa da valutare 
     * @return true/false
     */
    protected boolean matchAgainst(Pattern p,String s)
    {
        Matcher m=p.matcher(s);
        // matches() requires the whole string to fit, not just a prefix: the natural-number
        // pattern accepts 123 but rejects 12a.
        return m.matches();
    }
    
    
    /**
     * gestisce le opzioni di comportamento generale di generic dao
     * @return 
     */
    public static int getDLOptions(){
        return dloptions;
    }
    
    /**
     * ritorna vero se il flag è abilitato
     * @param flag
     * @return 
     */
    public static boolean isDLFlag(int flag){
        // True only when every bit of flag is set: with a mask of 12, isDLFlag(4) and isDLFlag(12)
        // hold but isDLFlag(5) does not; isDLFlag(0) is always true.
        if((dloptions&flag)==flag)
        {
            return true;
        }
        return false;
    }
    
    /**
     * disabilita il flag
     * @param flag 
     */
    public static void disableDLFlag(int flag)
    {
        // Clears only the given bits and leaves the rest as they were.
        dloptions&=(~flag);
    }
    
    /**
     * abilita il flag
     * @param flag 
     */
    public static void enableDLFlag(int flag)
    {
        dloptions|=flag;
    }
   
    /**
     * Builds accessor names: name becomes Name, giving getName and setName; an empty string
     * throws, since substring(0, 1) needs one character.
     */
    protected String firstToUpper(String s){
        return s.substring(0, 1).toUpperCase()+s.substring(1);
    }
    /**
     * permette di registrare un listener che notifica gli eventi di eliminazione
     * @param x 
     */
    @Override
    public void addDeletionListener(DeletionListener x) {
        // Listeners are silently ignored unless manual references are enabled;
        // addExternalReference also goes through here, so DAO-level references only register their
        // listener when this flag is set too.
        if(GenericDao.isDLFlag(GenericDao.DLOPTION_ENABLE_MANUAL_REF)){
            deletionListeners.add(x);
        }
    }
    
    protected SMMField getFieldByColumnName(String colname){
        // Null for a column that is not mapped.
        return colnameHash.get(colname);
    }
    
    protected SMMField getFieldByFieldName(String fieldname){
        return fieldnameHash.get(fieldname);
    }
    
    protected SMMDBConn getDBConnection() {
        return myConnection;
    }
    
    public List<SMMField> getSMMFields() {
        // A new list, so callers cannot resize or reorder the DAO's own list; the SMMField objects
        // themselves are shared, not copied.
        List<SMMField> clonedList=new ArrayList<SMMField>();
        for(SMMField field:myFields){
            clonedList.add(field);
        }
        return clonedList;
    }
    
    public void validateModel(MODELTYPE m) throws SMMValidationException{
        // Validates as an update: the primary key is checked too, and uniqueness is compared
        // against the existing row's key.
        validateModel(m,false);
    }
    
    /**
     * Effettua la validazione secondo i parametri standard
     * lancia SMMValidationException in caso di validazione non passata
     * @param m 
     */
    protected final void validateModel(MODELTYPE m,boolean isInsert) throws SMMValidationException{
        // Standard checks run only with DLOPTION_ENABLE_VALIDATION; the custom hook below has its
        // own flag and runs even when these checks are off.
        if(GenericDao.isDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION)){ // validazione standard
            List<SMMField> flds=null; // in inserimento la pk e' esclusa
            // On insert the key is usually generated by the database, so it is neither required
            // nor checked.
            if(isInsert){
                flds=myFieldWithoutPk;
            }else{
                flds=myFields;
            }
            for(SMMField field:flds){ 
                Method getter=field.getGetter(); // estrai ogni campo ed effettua delle sue verifiche
                try {
                    Object value=getter.invoke(m, null); // estrae il valore che si sta controllando
                    // A non-nullable field rejects null and also a string that is empty after
                    // trimming, such as three spaces.
                    if(!field.isNullable() && (value==null || value instanceof String && ((String)value).trim().isEmpty())){
                        throw new SMMValidationException(field, SMMValidationException.FIELD_CANNOT_BE_NULL);
                    }
                    if(isDLFlag(GenericDao.DLOPTION_ENABLE_UNIQUE_CHECKS_ONSAVE) && field.isUnique()){ // controllo per valore univoco
                        if(isInsert){
                            // Insert: any existing row with the same value is a clash; inserting
                            // name bob when one row already holds bob counts 1 and fails.
                            int counted=countOnCondition(field.getColumnName()+" = "+escapeData(field.getFieldType(), value));
                            if(counted>0){
                                throw new SMMValidationException(field, SMMValidationException.FIELD_UNIQUE_CONSTRAINT_VIOLATION, "Esiste già un elemento con valore uguale a '"+value+"'");
                            }
                        }else{
                            // Update: a single matching row is allowed only when it is this same
                            // model (equal primary keys); two or more matching rows always fail.
                            List<MODELTYPE> elems= getElements("where "+field.getColumnName() +" = "+escapeData(field.getFieldType(),value));
                            if(elems!=null && elems.size()==1){
                                Method pkGetter=this.pk.getGetter();
                                Object remoteValue=pkGetter.invoke(elems.get(0),null);
                                Object localValue=pkGetter.invoke(m,null);
                                if(!localValue.equals(remoteValue)){
                                    throw new SMMValidationException(field, SMMValidationException.FIELD_UNIQUE_CONSTRAINT_VIOLATION, "Esiste già un elemento con valore uguale a '"+value+"' (agg)");
                                }else{
                                    System.out.println("Is same element ... simply updating");
                                }
                            }else{
                                if(elems!=null && elems.size()>1){
                                    throw new SMMValidationException(field, SMMValidationException.FIELD_UNIQUE_CONSTRAINT_VIOLATION, "Esiste già un elemento con valore uguale a '"+value+"' (multi)");
                                }
                            }
                        }
                    }
                } catch (SMMValidationException vex) {
                    // Validation errors pass through unchanged; anything else, such as a getter
                    // failing through reflection, becomes FIELD_ERROR_ACCESSING on the current
                    // field.
                    throw vex; 
                } catch (Exception ex) {
                    throw new SMMValidationException(field, SMMValidationException.FIELD_ERROR_ACCESSING,ex.getMessage());
                }
            }
        }
        if(GenericDao.isDLFlag(GenericDao.DLOPTION_ENABLE_CUSTOM_VALIDATION)){
            customValidationProcedure(m);
        }
    }
    
    /**
     * Empty by default, so it accepts every model; subclasses override it to throw
     * SMMValidationException for model-specific rules. validateModel calls it after the standard
     * checks when DLOPTION_ENABLE_CUSTOM_VALIDATION is set.
     */
    protected void customValidationProcedure(MODELTYPE m) throws SMMValidationException
    {
        // validazione personalizzata, da ridefinire nelle sottoclassi
    }
    
    public String getMyName() { 
        return myName;
    }
    
    /**
     * esegue l'ispezione del modello per trarre i campi mappati ecc...
     */
    private void initByModelInspection() throws SMMException{
        // Reads the Model annotation for table and display name, turns each annotated declared
        // field into an SMMField with its reflective accessors, then builds the SQL prefixes;
        // throws MODEL_PARSING_ERROR if the annotation is absent, there are no declared fields or
        // none is annotated.
        this.tableIndexes=new HashMap<String,Collection<SMMField>>();
        Model minfo=this.modeltype.getAnnotation(Model.class);
        if(minfo!=null){
            // A blank map falls back to the simple class name: class Customer with map unset gives
            // table Customer.
            String mappedTable=minfo.map();
            if(mappedTable!=null && !"".equals(mappedTable.trim())) {
                tablename=mappedTable.trim();
            }else{
                tablename=this.modeltype.getSimpleName();
            }
            if(minfo.name()!=null && !"".equals(minfo.name().trim())) {
                this.myName=minfo.name();
            }else{
                this.myName=this.modeltype.getSimpleName();
            }
        }else{
            throw new SMMException(SMMException.MODEL_PARSING_ERROR,"No "+Model.class.getCanonicalName()+" annotation defined for class "+this.modeltype.getCanonicalName());
        }
        // getDeclaredFields leaves out inherited fields, so only fields declared on the model
        // class itself can be mapped.
        Field [] modelfields=this.modeltype.getDeclaredFields();
        this.colmapping=new HashMap<String,Class<?>>();
        if(modelfields!=null && modelfields.length>0)
        {
            myFields=new ArrayList<SMMField>();
            myFieldWithoutPk=new ArrayList<SMMField>();
            int pcount=0;
            for(Field f:modelfields)
            {
                com.privodex.smm.annotations.Field fann=f.getAnnotation(com.privodex.smm.annotations.Field.class);
                if(fann!=null)
                {
                    pcount++;
                    SMMField parsedField=new SMMField();
                    String pname=fann.map(); // stringa dichiarata
                    if(pname!=null && !"".equals(pname.trim())){
                        parsedField.setColumnName(pname);
                    }else{
                        parsedField.setColumnName(f.getName()); // col name e' il nome del campo
                    }
                    try {
                        // Accessors must be public and named after the field: field age needs
                        // getAge() and a setAge taking exactly the field's declared type.
                        Method getter=this.modeltype.getMethod("get"+this.firstToUpper(f.getName()), null); // simple getter
                        Method setter=this.modeltype.getMethod("set"+this.firstToUpper(f.getName()), f.getType());
                        parsedField.setSetter(setter);
                        parsedField.setGetter(getter);
                        // Required because SQLite rows are rebuilt through this String
                        // constructor; Integer, Long, Boolean and String have one, while primitive
                        // types have no constructors and fail here.
                        Constructor cons=f.getType().getConstructor(String.class);
                        parsedField.setStrconstructor(cons);
                        // Both numeric constructors share one try, so if the int constructor
                        // exists but the long one does not, the int one is kept and the long one
                        // stays unset.
                        try{
                            Constructor integerCons=f.getType().getConstructor(int.class);
                            parsedField.setIntegerConstructor(integerCons);
                            Constructor longCons=f.getType().getConstructor(long.class);
                            parsedField.setLongConstructor(longCons);
                        }catch(Exception ex){
                            // costruttori interi non disponibili per questo tipo
                        }
                    } catch (Exception ex) {
                        throw new SMMException(SMMException.MODEL_PARSING_ERROR, "Unable to find getter and setter or string constructor methods for field "+f.getName()+" "+ex.getMessage());
                    } 
                    parsedField.setNullable(fann.nullable());
                    parsedField.setField(f);
                    parsedField.setFieldName(f.getName());
                    parsedField.setFieldType(f.getType());
                    parsedField.setSize(fann.size());
                    parsedField.setDefaultValue(fann.defvalue());
                    // Treated as external only when the externalField flag is set; the referred
                    // model class is then stored on the field.
                    if(fann.externalField() && fann.externalModel()!=null){
                        parsedField.setExternalModel(fann.externalModel());
                        parsedField.setExternalReference(true);
                    }else{
                        parsedField.setExternalReference(false);
                    }
                    FieldAttribute [] fattr=fann.attributes();
                    if(fattr!=null && fattr.length>0)
                    {
                        for(FieldAttribute attr:fattr)
                        {
                            // A field may carry both PRIMARY_KEY and UNIQUE.
                            if(attr==FieldAttribute.PRIMARY_KEY) {
                                parsedField.setPrimaryKey(true);
                                pk=parsedField;
                            }
                            if(attr==FieldAttribute.UNIQUE){
                                parsedField.setUnique(true);
                            }
                        }
                    }
                    if(!parsedField.isPrimaryKey()){
                        myFieldWithoutPk.add(parsedField);
                    }
                    // Each index name gathers every field declaring it, in the order fields are
                    // visited, which becomes the index's column order in createTable.
                    TableIndex myIdx=f.getAnnotation(com.privodex.smm.annotations.TableIndex.class);
                    if(myIdx!=null){
                        String [] idxnames=myIdx.names();
                        
                        for(String idxname:idxnames){
                            if(this.tableIndexes.containsKey(idxname)){
                                Collection<SMMField> tdx=this.tableIndexes.get(idxname);
                                tdx.add(parsedField);
                            }else{
                                Collection<SMMField> tdx=new ArrayList<SMMField>();
                                tdx.add(parsedField);
                                this.tableIndexes.put(idxname,tdx);
                            }
                        }
                    }
                    myFields.add(parsedField);
                    this.colmapping.put(parsedField.getColumnName(), parsedField.getFieldType());
                }
            }
            // Fields are declared but none carries the Field annotation, so there is nothing to
            // map.
            if(pcount<=0){
                throw new SMMException(SMMException.MODEL_PARSING_ERROR,"No "+com.privodex.smm.annotations.Field.class+" annotations for any field");
            }
            // Built after all fields are parsed; if two fields map to the same column, only the
            // later one stays in the column lookup.
            this.colnameHash=new HashMap<String,SMMField>();
            this.fieldnameHash=new HashMap<String,SMMField>();
            for(SMMField af:myFields){
                colnameHash.put(af.getColumnName(),af);
                fieldnameHash.put(af.getFieldName(),af);
            }
            // Statement text is prepared only for SQL databases; for other families these strings
            // stay null.
            if(myConnection.getDbfamily()==SMMDBConn.DBFAMILY_SQL){ 
                StringBuffer insertqBuffer=new StringBuffer();
                StringBuffer insertfBuffer=new StringBuffer();
                StringBuffer fieldList=new StringBuffer();
                StringBuffer fieldListNoPk=new StringBuffer();
                StringBuffer updateqBuffer=new StringBuffer();
                StringBuffer iqflist=new StringBuffer();
                StringBuffer ifflist=new StringBuffer();
                // Only these database types get the INSERT and UPDATE heads; for other types the
                // buffers start empty.
                if(this.myConnection.getDbtype()==SMMDBConn.DBTYPE_MYSQL || this.myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE){
                    insertqBuffer.append("INSERT INTO "+this.tablename+" (");
                    insertfBuffer.append("INSERT INTO "+this.tablename+" (");
                    updateqBuffer.append("UPDATE "+this.tablename+" set ");
                }else if(this.myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE2){
                    insertqBuffer.append("INSERT INTO "+this.tablename+" (");
                    insertfBuffer.append("INSERT INTO "+this.tablename+" (");
                    updateqBuffer.append("UPDATE "+this.tablename+" set ");
                }
                iqflist.append("(");
                ifflist.append("(");
                int updated=0;
                int inserted=0;
                int forceinserted=0;
                // One pass builds both insert variants. Non-key fields feed the plain insert, the
                // update and the no-key list, while every field feeds the forced insert and the
                // full list. The counters decide where commas go, so the first column never gets
                // one.
                for(SMMField sf:myFields){
                    if(!sf.isPrimaryKey()){
                        if(inserted>0)
                        {
                            insertqBuffer.append(",");
                            iqflist.append(",");
                            fieldListNoPk.append(",");
                        }
                        if(updated>0)
                        {
                            updateqBuffer.append(",");
                        }
                        insertqBuffer.append(sf.getColumnName());
                        bufapp(iqflist,sf.getFieldType());
                        updateqBuffer.append(sf.getColumnName());
                        updateqBuffer.append(" = ");
                        bufapp(updateqBuffer,sf.getFieldType());
                        fieldListNoPk.append(sf.getColumnName());
                        inserted++;
                        updated++;
                    }
                    if(forceinserted>0){
                        insertfBuffer.append(",");
                        fieldList.append(",");
                        ifflist.append(",");
                    }
                    insertfBuffer.append(sf.getColumnName());
                    fieldList.append(sf.getColumnName());
                    bufapp(ifflist,sf.getFieldType());
                    forceinserted++;
                }
                // The update template ends with the key condition after all non-key columns; this
                // reads pk, so the model must flag one field as PRIMARY_KEY.
                updateqBuffer.append(" where ");
                updateqBuffer.append(this.pk.getColumnName());
                updateqBuffer.append(" = ");
                bufapp(updateqBuffer,pk.getFieldType());
                updateqBuffer.append(";");
                iqflist.append(");");
                ifflist.append(");");
                insertfBuffer.append(")");
                insertqBuffer.append(")");
                this.updatePreparedStatement=updateqBuffer.toString();
                // For columns id,name,age with id as key this gives the insert prefix INSERT INTO
                // t (name,age) values , the forced prefix INSERT INTO t (id,name,age) and the
                // select SELECT id,name,age from t.
                this.insertPrequery=insertqBuffer.toString()+" values ";
                this.forcedInsertPrequery=insertfBuffer.toString();
                this.insertPreparedStatement=this.insertPrequery+iqflist.toString();
                this.forcedInsertPreparedStatement=this.forcedInsertPrequery+" values "+ifflist.toString();
                this.fieldListForSelect=fieldList.toString(); 
                this.selectFullPrequery="SELECT "+fieldList.toString()+" from "+this.tablename;
                this.fullFieldList=this.fieldListForSelect;
                this.fieldListWithoutPk=fieldListNoPk.toString();
            }
        }else{
            throw new SMMException(SMMException.MODEL_PARSING_ERROR,"No declared fields in "+this.modeltype.getCanonicalName());
        }
        // With deferred resolution, references are resolved later by defferedResolversChain once
        // all DAOs exist; otherwise each referred model's DAO must already be registered when this
        // constructor runs.
        if(!this.isDLFlag(GenericDao.DLOPTION_ENABLE_DEFERRED_RESOLVER))
        {
            this.referenceResolverProcess();
        }
    }
    
    private void referenceResolverProcess() throws SMMException
    {
        // Annotation-driven references are resolved only with DAOLEVEL_REF; without it, references
        // are added by hand through addExternalReference with a field name.
        if(GenericDao.isDLFlag(GenericDao.DLOPTION_ENABLE_DAOLEVEL_REF)){ // solo se si sceglie la risoluzione implicita
            for(SMMField parsedField:myFields) {
                Field f=parsedField.getField();
                com.privodex.smm.annotations.ExternalReference extref=f.getAnnotation(com.privodex.smm.annotations.ExternalReference.class);
                if(extref!=null) {
                    ExternalReferenceType etype=extref.type();
                    Class<?> referredModel=extref.externalObject();
                    // The referred DAO is found through the model registry, so a missing
                    // registration or a disabled registry aborts with SMMException.
                    if(GenericDao.isRegistryEnabled())
                    {
                        GenericDao<?,?> xdao=registryLookup(referredModel);
                        if(xdao!=null){
                            // addExternalReference also makes this DAO a deletion listener of the
                            // referred DAO.
                            this.addExternalReference(new ExternalReference(referredModel,xdao, etype, parsedField));
                        }else{
                            throw new SMMException("Error during initilization ...  missing GenericDao for referred model '"+referredModel.getCanonicalName()+"' in field '"+parsedField.getFieldName()+"'");
                        }
                    }else{
                        throw new SMMException("could not start registry lookup .... registry not enabled ... for referred model '"+referredModel.getCanonicalName()+"' in field '"+parsedField.getFieldName()+"'");
                    }
                }
            }
        }
    }
    /**
     * risoluzione in un tempo successivo alla creazione delle dipendenze
     * @throws SMMException 
     */
    protected void deferredResolver() throws SMMException
    {
        // Runs the same resolution as construction, meant for after every referred DAO has been
        // registered.
        this.referenceResolverProcess();
    }
    
    /**
     * processa le dipendenze di tutte le genericdao
     */
    public static void defferedResolversChain() throws SMMException
    {
        // Walks the registered DAOs in the HashMap's iteration order; with the registry disabled
        // nothing is resolved.
        if(isRegistryEnabled()){
            for(GenericDao<?,?> mydao:registry.values()){
                mydao.deferredResolver();
            }
        }
    }
    
    /**
     * restituisce il nome della tabella su cui si pregera' il trattamento
     * @return 
     */
    protected String getTableName(){
        return this.tablename;
    }
    /**
     * aggiunge (a causa dei PreparedStatement) il contenuto formattato del dato da inserire
     * il dato puo' essere eterogeneo in java numerico, stringa ecc..
     * NUMERIC : %d , STRING %s
     * @param sb
     * @param type 
     */
    
    private void bufapp(StringBuffer sb,Class type){
        // The connection decides whether the Java type is stored as text; text columns get %s
        // inside the string enclosure, all others a bare %d.
        if(this.myConnection.typeConversionFromModelToDb(type)==String.class){
            String enclos=this.myConnection.getStringEnclosure();
            sb.append(enclos);
            sb.append("%s");
            sb.append(enclos);
        }else{
            sb.append("%d");
        }
    }
    
    /**
     * restituisce in formato stringhe pronto da accodare alla stringa di query il dato formattato.
     * partendo da un tipo di dato destinato a java lo formatta per il tipo destinato al database
     * @param type
     * @param data
     * @return 
     */
    protected String escapeData(Class type,Object data){
        // Null becomes the literal the connection uses for missing values, written without
        // enclosure.
        if(data==null){
            return myConnection.getNullHandling();
        }
        Class<?> ctype=myConnection.typeConversionFromModelToDb(type);
        if(ctype==String.class){
            String enclos=this.myConnection.getStringEnclosure();
            String text=data.toString();
            // With a single-quote enclosure, for example, O'Brien is returned as 'O''Brien'.
            if(enclos!=null && !enclos.isEmpty()){
                // raddoppia il delimitatore presente nel dato
                text=text.replace(enclos,enclos+enclos);
            }
            return enclos+text+enclos;
        }else{
            // A Boolean stored as an integer becomes 1 for true and 0 for false; any other
            // non-text value is written through toString, so Integer 42 gives 42.
            if(ctype ==Integer.class && type==Boolean.class){
                if(((Boolean)data).equals(Boolean.TRUE)){
                    return "1";
                }else{
                    return "0";
                }
            }
            return data.toString();
        }
    }
    
    protected String escapeData(Object data){
        // Takes the type from the value's runtime class, so data must not be null here;
        // deletionEvent uses this form for identifiers.
        return escapeData(data.getClass(),data);
    }
    /**
     * varianti per singolo elemento
     * @param m
     * @param forceInsert
     * @throws SMMException 
     */
    public void save(MODELTYPE m,boolean forceInsert) throws SMMException, SMMValidationException{
        // Wraps the single model in a list so it goes through the same list save.
        List<MODELTYPE> list=new ArrayList<MODELTYPE>();
        list.add(m);
        this.save(list,forceInsert);
    }
    
    public void save(MODELTYPE m) throws SMMException, SMMValidationException{
        this.save(m,false);
    }
    
    public void save(List<MODELTYPE> ms) throws SMMException, SMMValidationException{
        this.save(ms,false);
    }
    
    protected static boolean isRegistryEnabled(){
        return GenericDao.enableRegistry;
    }
    
    public void createTable() throws SMMException{
        // Builds CREATE TABLE IF NOT EXISTS with the key column first and every non-key column
        // after it, then creates any TableIndex indexes; other database families get nothing.
        if(this.myConnection.getDbfamily()==SMMDBConn.DBFAMILY_SQL){
            String addition="";
            String finalQuery="CREATE TABLE IF NOT EXISTS "+this.tablename+" (";
            String PKTYPE= this.myConnection.fieldTypeTranslation(this.pk.getFieldType());
            List<String> indexesQuery=new ArrayList<String>();
            finalQuery=finalQuery+this.pk.getColumnName() + " "+PKTYPE+" ";
            // SQLite puts primary key inline and adds autoincrement when the key type translates
            // to INTEGER; SQLite2 appends a table-level primary key clause after the columns;
            // other types get no key constraint.
            if(myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE){
                finalQuery=finalQuery+" primary key ";
                if(PKTYPE.equals("INTEGER")) finalQuery=finalQuery+" autoincrement ";
            }else if(myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE2){
                addition+=", primary key ("+this.pk.getColumnName()+")";  
            }
            for(SMMField sf:this.myFieldWithoutPk){
                // Each column gets UNIQUE, NOT NULL and DEFAULT as annotated; the default text is
                // placed as written, without escapeData.
                finalQuery+=","+sf.getColumnName()+" "+this.myConnection.fieldTypeTranslation(sf.getFieldType(),sf.getSize())+(sf.isUnique()?" UNIQUE ":"")+((!sf.isNullable())?" NOT NULL ":"")+((sf.getDefaultValue()!=null && !"".equals(sf.getDefaultValue()))?" DEFAULT "+sf.getDefaultValue():"");
            }
            if(myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE2 || myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE){
                for(String indexname:tableIndexes.keySet()){
                    String nuquery="CREATE INDEX IF NOT EXISTS "+indexname+" ON "+tablename+"(";
                    int i=0;
                    for(SMMField flds:tableIndexes.get(indexname)){
                        if(i!=0){
                            nuquery+=",";
                        }
                        nuquery+=flds.getColumnName();
                        i++;
                    }
                    nuquery+=");";
                    indexesQuery.add(nuquery);
                }
            }
            // Index statements run only after the table statement, one per index name; an index
            // byname over name and age gives CREATE INDEX IF NOT EXISTS byname ON t(name,age);
            finalQuery+=(addition)+");";
            myConnection.executeQuery(finalQuery, false);
            for(String iq:indexesQuery){
                myConnection.executeQuery(iq, false);
            }
        }
    }
    /**
     * la save puo' fare (in piu' della insert) anche update inserendo primary key del modello quando ad esempio e' gia' presente qualcosa nel database.
     * @param ms
     * @param forceInsert
     * @throws SMMException 
     */
    public final void save(List<MODELTYPE> ms,boolean forceInsert) throws SMMException, SMMValidationException{
        // Each model's checks and statement complete before the next model is looked at, so a
        // failure on a later model leaves earlier statements already executed.
        if(myConnection.getDbfamily()==SMMDBConn.DBFAMILY_SQL){
            for(MODELTYPE m:ms){
                Method gt=pk.getGetter();
                // With CHECKREF_ONSAVE each referencing field must name an existing row of the
                // referred DAO. A non-null value goes to that DAO's isValueAdmittable, which
                // throws instead of returning false when no row matches. A null value passes only
                // on a nullable field.
                if(isDLFlag(GenericDao.DLOPTION_ENABLE_CHECKREF_ONSAVE)){// solo se si abilita il controllo dei reference
                    // verifica solo che l'oggetto di tipo x esiste
                    for(ExternalReference exref:externalReferences.values()){
                        try{
                            SMMField smf=exref.getReferencingField();
                            Method getter=smf.getGetter();
                            Object extid=getter.invoke(m, null);
                            if(extid!=null){
                                DeletionEventProducer prod=(DeletionEventProducer) exref.getSourceHandler();
                                if(!prod.isValueAdmittable(m,extid))
                                {
                                    throw new SMMValidationException(smf,SMMValidationException.FIELD_INVALID_OBJ_REFERRED,"l'oggetto di tipo '"+((exref.getSourceHandler() instanceof GenericDao)?((GenericDao)exref.getSourceHandler()).getMyName():exref.getObjectType().getSimpleName())+"' errore non specificato");
                                }
                            }else{
                                if(!smf.isNullable()){
                                    throw new SMMValidationException(smf,SMMValidationException.FIELD_INVALID_OBJ_REFERRED, "l'oggetto di tipo '"+((exref.getSourceHandler() instanceof GenericDao)?((GenericDao)exref.getSourceHandler()).getMyName():exref.getObjectType().getSimpleName())+"' non può essere nullo");
                                }
                            }
                        } catch(SMMValidationException sex){
                            throw sex;
                        } catch (Exception ex) {
                            throw new SMMException(ex.getMessage());
                        }
                    }
                }
                // The key value picks the statement: key set with forceInsert gives a forced
                // insert, key set alone an update, key null a plain insert; forceInsert with a
                // null key still takes the plain insert.
                String usestatement = null;
                int mode=0; // 0: inserimento forzato 1: inserimento 2: aggiornamento
                try {
                    Object pkval=gt.invoke(m, null);
                    if(pkval!=null && forceInsert){ // forza l'inserimento dell'elemento con pk specificata
                        // Validated as an insert even though the key is supplied, so the key field
                        // itself is not checked.
                        if(isDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION_ONSAVE)){
                            this.validateModel(m,true);
                        }
                        mode=0;
                        int count=0;
                        // Values follow the order of myFields, the same order as
                        // fieldListForSelect, so each value lands in its own column.
                        usestatement="INSERT INTO "+tablename+" ("+this.fieldListForSelect+") values (";
                        for(SMMField afield:myFields){
                            Method fgt=afield.getGetter();
                            Object val=fgt.invoke(m, null);
                            if(count>0) usestatement+=",";
                            usestatement+=escapeData(afield.getFieldType(),val);
                            count++;
                        }
                        usestatement+=");";
                    }else{
                        if(pkval!=null){
                            if(isDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION_ONSAVE)){
                                this.validateModel(m,false);
                            }
                            // Every non-key column is rewritten, including fields that are null in
                            // the model, which get the connection's null literal.
                            usestatement="UPDATE "+tablename+" set ";
                            mode=2;
                            int count=0;
                            for(SMMField afield:myFieldWithoutPk){
                                Method fgt=afield.getGetter();
                                Object val=fgt.invoke(m, null);
                                if(count>0) usestatement+=",";
                                usestatement+=afield.getColumnName()+" = ";
                                usestatement+=escapeData(afield.getFieldType(),val);
                                count++;
                            }
                            usestatement+=" where "+pk.getColumnName()+" = "+this.escapeData(pk.getFieldType(),pk.getGetter().invoke(m, null))+";";
                        }else{
                            if(isDLFlag(GenericDao.DLOPTION_ENABLE_VALIDATION_ONSAVE)){
                                this.validateModel(m,true);
                            }
                            mode=1;
                            // The key column is left out so the database assigns it.
                            usestatement="INSERT INTO "+tablename+" ("+this.fieldListWithoutPk+") values (";
                            int count=0;
                            for(SMMField afield:this.myFieldWithoutPk){
                                Method fgt=afield.getGetter();
                                Object val=fgt.invoke(m, null);
                                if(count>0) usestatement+=",";
                                usestatement+=escapeData(afield.getFieldType(),val);
                                count++;
                            }
                            usestatement+=");";
                        }
                    }
                    if(mode==1){ // se mode=1 hai fatto una insert ... controlla e restituisci l'id generato
                        // Only plain inserts ask the connection for the generated key, passing the
                        // key's type; the result goes back into the model through the key setter,
                        // so after save the model carries its new key.
                        Object generatedKey=this.myConnection.executeQuery(usestatement, true,this.pk.getFieldType());
                        Method setter=pk.getSetter();
                        setter.invoke(m, generatedKey);
                    }else{ // se diversa da 1 effettua una execute normale
                        this.myConnection.executeQuery(usestatement, false);
                    }
                } catch (SMMValidationException smex) {
                    // Validation errors keep their type; every other failure is printed and
                    // rethrown as UNMARSHALLING_ERROR.
                    throw smex;
                }catch(Exception e){
                    e.printStackTrace();
                    throw new SMMException(SMMException.UNMARSHALLING_ERROR, "Error while getting identifier field: "+e.getClass()+" "+e.getMessage());
                }
            }
        }else{
            throw new SMMException(SMMException.DB_ERROR,"NoSQL support not yet implemented");
        }
    }
    
    public void save(MODELTYPE[] ms,boolean forceInsert) throws SMMException, SMMValidationException{
        // Copies the array into a list for the list save; forceInsert applies to every element.
        List<MODELTYPE> mtype=new ArrayList<MODELTYPE>();
        for(MODELTYPE element:ms){
            mtype.add(element);
        }
        this.save(mtype,forceInsert);
    }
    public void save(MODELTYPE[] ms) throws SMMException, SMMValidationException{
        this.save(ms,false);
    }
    
    /**
     * reali query senza filtri o ritorni o per tabelle qualsiasi
     * @param query
     * @return
     * @throws SMMException 
     */
    protected int freeUpdate(String query) throws SMMException{
        // Runs any statement on any table and returns the count the connection reports.
        return this.myConnection.executeQuery(query,false);
    }
    protected int freeInsert(String query,boolean getAutoGenerated) throws SMMException{
        return this.myConnection.executeQuery(query,getAutoGenerated);
    }
    protected ResultSet freeSelect(String query) throws SMMException{
        // The caller receives an open ResultSet and should release it through closeResultSet.
        return this.myConnection.executeRSQuery(query);
    }
    
    protected void closeResultSet(ResultSet rs) throws SMMException
    {
        this.myConnection.closeResultSet(rs);
    }
    public MODELTYPE getElement(PRIMARYKEY prik,boolean resolveRef) throws SMMException{
        // Looks up by key through getElements and returns the first match, or null when no row has
        // that key.
        List<MODELTYPE> els=this.getElements("where "+pk.getColumnName()+" = "+escapeData(pk.getFieldType(),prik));
        if(els.size()>0){
            return els.get(0);
        }else{
            return null;
        }
    }
    
    // restituisce l'elemento legato alla chiave primaria
    public MODELTYPE getElement(PRIMARYKEY pk) throws SMMException{
        return this.getElement(pk, false);
    }
    
    /**
     * restituisce la lista di elementi che ragionano sulla condizione specificata con 'whereCondition'
     * @param whereCondition
     * @return
     * @throws SMMException 
     */
    public List<MODELTYPE> getElements(String whereCondition,boolean resolveRef) throws SMMException{ // metodi che lavorano sempre prendendo la query
        // whereCondition follows a single space, so it must start with where or be empty:
        // getElements("where age > 3") runs SELECT id,name,age from t where age > 3.
        return this.selectFree(this.selectFullPrequery+" "+whereCondition,resolveRef);
    }
    public List<MODELTYPE> getElements(String condition) throws SMMException{
        return this.getElements(condition, false);
    }
    public List<MODELTYPE> getAllElements() throws SMMException{
        return this.getAllElements(false);
    }
    public List<MODELTYPE> getAllElements(boolean resolveRef) throws SMMException{
        // where 1 always holds in MySQL and SQLite, so every row is returned.
        return this.getElements("where 1",resolveRef);
    }
    /**
     * Runs a SELECT and turns each row into a new model, matching result columns to fields by the
     * names written in the query's select list.
     */
    protected List<MODELTYPE> selectFree(String query,boolean resolveRef) throws SMMException{  // riconosci i campi nella query e applica gli alias
        ResultSet rs= this.myConnection.executeRSQuery(query);
        List<MODELTYPE> res=new ArrayList<MODELTYPE>();
        try{
            // Only a run of word characters and commas right after SELECT is recognised: SELECT
            // id,name,age from t yields id, name and age, while SELECT * or a list with spaces
            // after the commas is rejected.
            Pattern p=Pattern.compile("^SELECT\\s+([\\w,]+)\\s+from",Pattern.CASE_INSENSITIVE);
            Matcher m=p.matcher(query);
            String [] rfields=null;
            if(m.find()){
                String fl=m.group(1); // campi richiesti nella fase di select
                String [] selectedFields=fl.split(",");
                Pattern p2=Pattern.compile("^\\w+\\s+as(\\s+)$");
                rfields=new String[selectedFields.length];
                int j=0;
                for(String afs:selectedFields){
                    Matcher p2m=p2.matcher(afs);
                    if(p2m.find()){
                        rfields[j]=p2m.group(1);
                    }else{
                        rfields[j]=afs;
                    }
                    j++;
                }
            }else{
                throw new SMMException(SMMException.DB_ERROR,"Cannot recognize fieldlist in query '"+query+"'");
            }
            while(rs.next()){ // finche' il resultset non e' finito
                // The model needs a public no-argument constructor; each row gets a fresh
                // instance.
                MODELTYPE row=modeltype.newInstance();
                int i=1;
                for(String cname:rfields){ // prendi i campi coinvolti e affilali a quelli del modello
                   // Result column i, counting from 1, is matched to the i-th name in the select
                   // list; every listed name must be a mapped column.
                   SMMField f=this.getFieldByColumnName(cname);
                   Object value;
                   Method setter =f.getSetter();
                   if(myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE || myConnection.getDbtype()==SMMDBConn.DBTYPE_SQLITE2){
                       // SQLite values are read as text and rebuilt through the field's String
                       // constructor, so 42 becomes Integer 42. The text null is skipped. A
                       // Boolean is false only for 0 and true for any other text.
                       value=rs.getString(i);
                       try{
                           if(!"null".equals(value)){
                               if(f.getFieldType() != Boolean.class){
                                   setter.invoke(row,f.getStrconstructor().newInstance(value));
                               }else{
                                   if(value.equals("0")){
                                       setter.invoke(row,f.getStrconstructor().newInstance("false"));
                                   }else{
                                       setter.invoke(row,f.getStrconstructor().newInstance("true"));
                                   }
                               }
                           }
                       }catch(Exception ex){
                           // valore non impostabile: il campo resta al default
                       }
                   }else{
                       // Other databases let the driver convert using the column-to-type map, and
                       // the result goes straight to the setter.
                       value= rs.getObject(i,this.colmapping);
                       setter.invoke(row,value);
                   }
                   i++;
                }
                res.add(row);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new SMMException(SMMException.MARSHALLING_ERROR,"Error while marshalling: "+ex.getMessage());
        }finally{
            // The result set is closed on success and on failure.
            myConnection.closeResultSet(rs);
        }
        return res;
    }
    public int countAll() throws SMMException{
        // Condition 1 counts every row.
        return this.countOnCondition("1");
    }
    public int countOnCondition(String condition) throws SMMException{
        try {
            // The condition follows where exactly as given, as in countOnCondition("age > 3"); any
            // failure while reading the count becomes DB_ERROR.
            ResultSet rs=this.freeSelect("SELECT COUNT(*) as contatore from "+this.tablename+" where "+condition+";");
            rs.next();
            int result=rs.getInt("contatore");
            this.closeResultSet(rs);
            return result;
        } catch (Exception ex) {
            throw new SMMException(SMMException.DB_ERROR, "Error while counting: "+ex.getMessage());
        }
    }
    
    protected int deleteOnCondition(String condition) throws SMMException, DeletionException
    {
        // Pretend pass first, so listeners can veto before anything is deleted, for example
        // through a BLOCK_DELETION reference with rows pointing here; only when it passes does the
        // real pass run, and its count is returned.
        internalDeleteOnCondition(condition,true);
        return internalDeleteOnCondition(condition,false);
    }
    
    protected final int internalDeleteOnCondition(String condition,boolean pretend) throws SMMException, DeletionException
    {
        if(isDLFlag(GenericDao.DLOPTION_ENABLE_EXECUTE) && deletionListeners.size()!=0)// if execution is enabled and listeners exist we need to run the deletion events
        {
            // Each matched model is announced to every listener with its key and then, in the real
            // pass, deleted by key; the count returned is the number of models found.
            List<MODELTYPE> mods=this.getElements("where "+condition);
            Method m=this.pk.getGetter();
            if(mods!=null && mods.size()>0)
            {
                try{
                    for(MODELTYPE mod:mods)
                    {
                        Object ident=m.invoke(mod, null);
                        for(DeletionListener listener:this.deletionListeners)
                        {
                            listener.deletionEvent(mod, ident, this, pretend);
                        }
                        // In the pretend pass nothing is deleted here; listeners get the same
                        // pretend flag, so cascades are only checked.
                        if(!pretend)
                        {
                            internalDeleteElement(mod);
                        }
                    }
                }catch(DeletionException dex){
                    throw dex;
                }catch(Exception other){
                    // Failures other than DeletionException name the phase, pre-check or real, in
                    // the message.
                    throw new SMMException("ERRORE in fase di eliminazione ("+(pretend?"pre-verifica":"effettiva")+"): "+other.getMessage());
                }
            }
            return mods.size();
        }else{
            // Without EXECUTE or without listeners, the pretend pass has nothing to check and
            // returns 0, and the real pass returns the rows the DELETE affected.
            if(!pretend){
                return this.freeUpdate("DELETE FROM "+this.getTableName()+" where "+condition);
            }else{
                return 0;
            }
        }
    }
    
    protected void launchCustomDeletionEvent(Object obj, Object identifier, Object source, boolean pretend) throws Exception {
        // Lets subclasses announce deletions they perform themselves to the same listeners, with
        // this DAO as the source, printing a trace line for each listener.
        for(DeletionListener listener:deletionListeners){
            System.out.println("l event form '"+this.getMyName()+"' to '"+listener.getClass().getSimpleName()+"' "+obj.toString()+" "+identifier.toString());
            listener.deletionEvent(obj, identifier, this, pretend);
        }
    }
    
    protected final void internalDelete(PRIMARYKEY pki) throws SMMException
    {
        // Deletes by key directly without telling any listener; the row-by-row path calls it after
        // listeners have run.
        this.freeUpdate("DELETE FROM "+this.getTableName()+" where "+this.getPrimaryKey().getColumnName()+" = "+escapeData(pk.getFieldType(),pki));
    }
    
    public final void deleteByPk(PRIMARYKEY pki) throws SMMException, DeletionException{
        // Goes through deleteOnCondition, so listeners see both the pretend and the real pass.
        this.deleteOnCondition(this.getPrimaryKey().getColumnName()+" = "+escapeData(pk.getFieldType(),pki));
    }
    
    public final void deleteElement(MODELTYPE mdt) throws SMMException, DeletionException{
        Method m=pk.getGetter();
        try {
            // Only the key is read from the model; the other fields play no part, so any copy
            // holding the key deletes that row.
            this.deleteByPk((PRIMARYKEY) m.invoke(mdt, null));
        } catch (DeletionException dex) {
            throw dex;
        } catch (Exception e) {
            // Any failure other than DeletionException, including reflection errors, becomes
            // DB_ERROR.
            throw new SMMException(SMMException.DB_ERROR,"Error while executing deletion: "+e.getMessage());
        }
    }
    
    protected final void internalDeleteElement(MODELTYPE mdt) throws SMMException{
        Method m=pk.getGetter();
        try {
            // Unlike deleteElement, skips listeners and the pretend pass.
            this.internalDelete((PRIMARYKEY) m.invoke(mdt, null));
        }catch(Exception e) {
            throw new SMMException(SMMException.DB_ERROR,"Error while executing deletion: "+e.getMessage());
        }
    }
    public SMMField getPrimaryKey(){
        return pk;
    }
    
    public Class<MODELTYPE> getModelType(){
        return modeltype;
    }
    
    private static void addToRegistry(Class handledModel,GenericDao modelHandler) throws SMMException{
        // One DAO per model class: a second constructor for the same model throws REGISTRY_ERROR,
        // after its own inspection has already run.
        if(registry.containsKey(handledModel))
        {
           throw new SMMException(SMMException.REGISTRY_ERROR,"Class '"+handledModel.toString()+"' is already handled by another genericdao");
        }
        registry.put(handledModel,modelHandler);
        registryGDaoClass.put(modelHandler.getClass(),modelHandler);
    }
    
    /**
     * launch create table on all registered gendaos sequentially.
     * @throws SMMException 
     */
    public static void createAllTables() throws SMMException{
        // Tables are created in the registry's HashMap iteration order.
        for(GenericDao gc:registry.values()) gc.createTable(); // create all tables ...
    }
    
    public static GenericDao registryLookup(Class<?> handledModel)
    {
        // Null when no DAO is registered for the model class.
        if(registry.containsKey(handledModel)){
            return registry.get(handledModel);
        }else{
            return null;
        }
    }
    
    /**
     * ritorna la gendao associata alla classe
     * @param classname
     * @return
     * @throws ClassNotFoundException 
     */
    public static GenericDao genericDaoForName(String classname) throws ClassNotFoundException{
        // The name is that of the DAO class, not the model: it is loaded with Class.forName and
        // looked up in the DAO-class map; an unloadable name throws ClassNotFoundException, an
        // unregistered class gives null.
        return GenericDao.genericDaoForClass(Class.forName(classname));
    }
    
    /**
     * ritorna la generic dao associata alla classe
     * @param c classe
     * @return istanza gendao
     */
    public static GenericDao genericDaoForClass(Class<?> c){
        // Keyed by the DAO's runtime class, so when plain GenericDao instances serve several
        // models, this returns the last one registered.
        if(registryGDaoClass.containsKey(c)){
            return registryGDaoClass.get(c);
        }else{
            return null;
        }
    }
    
    public static void enableRegistry(boolean enable){
        // Affects registration of DAOs constructed afterwards and the operations that test the
        // flag; entries already registered stay in the maps.
        enableRegistry=enable;
    }
    
    public static void enableLogging(boolean enable)
    {
        loggingEnabled=enable;
    }
    public static void useLogger(Logger logu)
    {
        logf=logu;
    }
    
    public static void log(Level lv,String message)
    {
        if(loggingEnabled)
        {
            // Messages are dropped unless logging is enabled and a logger is set; each is prefixed
            // with [GDAO].
            if(logf!=null)
            {
                logf.log(lv,"[GDAO] "+message);
            }
        }
    }
    
    public static void log(String message)
    {
        log(Level.INFO,message);
    }
    
    /**
     * Order matters: the listener list and reference map must exist before inspection, because
     * resolution during inspection calls addExternalReference; registration follows inspection, so
     * a model that fails to parse is never registered.
     */
    public GenericDao(Class<MODELTYPE> modeltype,SMMDBConn connection) throws SMMException{
        this.myConnection=connection;
        this.modeltype=modeltype; // class type
        this.deletionListeners=new ArrayList<DeletionListener>();
        this.externalReferences=new HashMap<Class<?>,ExternalReference>();
        this.initByModelInspection();
        if(enableRegistry) addToRegistry(modeltype,this);
        // Warnings start off for every new DAO, whatever spanWarningWriterEnable set earlier.
        this.warningEnable=false;
    }

    protected final void addExternalReference(ExternalReference extref) throws SMMException
    {
        // Only a producer of deletion events can be referenced, because this DAO must hear of its
        // deletions; keyed by referred model class, a second reference to the same class replaces
        // the first in the map.
        if(extref.getSourceHandler() instanceof DeletionEventProducer){
            ((DeletionEventProducer)extref.getSourceHandler()).addDeletionListener(this);
            this.externalReferences.put(extref.getObjectType(),extref);
        }else{
            throw new SMMException("Source Hive is not a DeletionEventProducer");
        }
        
    }
    
    protected final void addExternalReference(Class<?> objtype,String fieldname,ExternalReferenceType type) throws SMMException
    {
        // Manual variant: the referred model's DAO must already be registered, and fieldname is
        // the Java field name, not the column name.
        if(!GenericDao.enableRegistry) throw new SMMException("Registry disabled .... adding external references is not available in this mode");
        GenericDao<?,?> othergdao=GenericDao.registryLookup(objtype);
        if(othergdao!=null)
        {
            SMMField field=this.getFieldByFieldName(fieldname);
            if(field==null){
                throw new SMMException("Missing field with name '"+fieldname+"'");
            }
            ExternalReference ex=new ExternalReference(objtype,othergdao, type, field);
            this.addExternalReference(ex);
        }else{  
          throw new SMMException("Handled type not found in class registry ... cannot create external reference");  
        }
    }
    
    @Override
    public final void deletionEvent(Object deletingObject, Object designedIdentifier, GenericDao<?,?> generatorDao, boolean pretend) throws DeletionException 
    {
       // The reference is found by the exact runtime class of the deleted object and applies only
       // when the event comes from the DAO it was made against.
       Class<?> xclass=deletingObject.getClass();
       ExternalReference reference=externalReferences.get(xclass);
       boolean alreadyHandled=false;
       if(reference!=null && reference.getSourceHandler().equals(generatorDao)) // esiste una chiave esterna per l'oggetto e la sorgente e' coincide con quella dell'oggetto
       {
           alreadyHandled=true;
           try{
               // Referencing rows are those whose column equals the deleted key; for a numeric key
               // 5 and a column category_id the condition is category_id = 5.
               String querystring=reference.getReferencingField().getColumnName()+" = "+escapeData(designedIdentifier);
               if(reference.getReferenceType()==ExternalReferenceType.BLOCK_DELETION)
               {
                   // BLOCK_DELETION: any referencing row stops the deletion, and the message lists
                   // each referencing model by toString; two products pointing at the category
                   // give a count of 2 and both names.
                   int counted=this.countOnCondition(querystring);
                   
                   if(counted>0)
                   {
                       String querystring2="where "+querystring;
                       List<MODELTYPE> mt= this.getElements(querystring2);
                       String linkedElements="";
                       int i=0;
                       for(MODELTYPE am:mt)
                       {
                           if(i!=0)
                           {
                               linkedElements+=", ";
                           }
                           linkedElements+=am.toString();
                           i++;
                       }
                       throw new DeletionException("Impossible Eliminare l'elemento '"+deletingObject.toString()+"' ci sono "+counted+" elementi di tipo '"+getMyName()+"' ad esso legati: "+linkedElements,DeletionException.TYPE_BLOCKED,null);
                   }
               }else{
                   if(reference.getReferenceType()==ExternalReferenceType.CASCADE_DELETION)
                   {
                       // CASCADE_DELETION removes the referencing rows through the same
                       // listener-aware path with the same pretend flag, so a block further down
                       // the chain surfaces during the pretend pass, before anything is deleted.
                       internalDeleteOnCondition(querystring,pretend); 
                   }else{
                       throw new DeletionException("unknown deletion mode", DeletionException.TYPE_ERROR, null);
                   }
               }
           }catch(SMMException esx){
              // SMMException from counting or deleting becomes a TYPE_ERROR DeletionException, so
              // the producing DAO only sees DeletionException from its listeners.
              throw new DeletionException(esx.getMessage(), DeletionException.TYPE_ERROR, null);
           }
       }
       // The subclass hook runs for every event; alreadyHandled tells it whether a registered
       // reference already acted.
       customDeletionEventHandling(deletingObject, generatorDao, pretend, alreadyHandled);
    }
    
    /**
     * Empty by default; override to react to deletions without a registered reference or to add
     * checks; throwing DeletionException during the pretend pass stops the deletion before any row
     * is removed.
     */
    public void customDeletionEventHandling(Object deletingObject, GenericDao<?,?> generatorDao, boolean pretend, boolean alreadyHandled) throws DeletionException
    {
        // processa personalizzando l'evento di eliminazione
    }
    
    @Override
    public boolean isValueAdmittable(Object referencingObject,Object t) throws SMMValidationException{
        // True only for a value of the key's type that names an existing row; every other case,
        // including lookup failures, ends in a FIELD_INVALID_OBJ_REFERRED exception naming this
        // DAO, so it never returns false.
        try{
            // A value of another type, such as a Long offered for an Integer key, is rejected
            // without a lookup.
            if(this.pk.getFieldType().isInstance(t))
            {
                PRIMARYKEY pi= (PRIMARYKEY)this.pk.getFieldType().cast(t);
                MODELTYPE m=getElement(pi);
                if(m!=null) return true;
            }
        }catch(Exception e){
            // elemento non trovato: gestito sotto
        }
        throw new SMMValidationException(this.pk.getFieldName(),SMMValidationException.FIELD_INVALID_OBJ_REFERRED,"Nessun elemento valido di tipo '"+this.getMyName()+"' per l'id '"+t.toString()+"'");
    }
}
