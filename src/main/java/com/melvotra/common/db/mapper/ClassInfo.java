/*
 * Reads an entity class once by reflection into table and column naming data, and caches the
 * result per class in a shared map. The constructor walks the declared non-static fields: the
 * first @Id field becomes the key, and every other field, including any later @Id ones, goes into
 * otherFieldsInfo. The insert and update helpers all walk otherFieldsInfo in the same order. Each
 * skips @Transient fields and, in selective mode, null values, so a column list and its value list
 * line up by position. Names resolve as a non-empty @Table or @Column name first, then the snake
 * or camel form.
 */
package com.melvotra.common.db.mapper;

import com.melvotra.common.db.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 通过class对象取得其关联表类的一些相关信息，方便后续使用。
 * 这里会取出表名、主键字段名、主键属性、字段名、属性名等，为了方便使用，所有的字段名都存到了list中。
 * 驼峰名是指javabean中的驼峰命名，蛇形名是指数据库中表、字段的名称的形式。
 * 主属性用id，其他属性用other，字段用field
 */
public class ClassInfo<T> {
    private ClassOnlyInfo classOnlyInfo;
    private FieldInfo idFieldInfo;
    private List<FieldInfo> otherFieldsInfo;
    //用来记录已经提取过的clazz对应的 ClassInfo 信息
    private static ConcurrentHashMap<Class, ClassInfo> cache = new ConcurrentHashMap<Class, ClassInfo>();

    private ClassInfo(Class<T> clazz, boolean fastFailed) {
        classOnlyInfo = new ClassOnlyInfo(clazz);
        Field[] fields = clazz.getDeclaredFields();
        otherFieldsInfo = new ArrayList<FieldInfo>(fields.length);
        // isId flips after the first @Id, so a second @Id field is treated as an ordinary column.
        boolean isId = false;
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int modifiers = field.getModifiers();
            // Static fields belong to the class rather than to a row, so they never become
            // columns.
            if (Modifier.isStatic(modifiers)) {
                continue;
            }
            Id annotation = field.getAnnotation(Id.class);
            if (annotation == null || isId) {
                addOtherFields(field);
            } else {
                setIdField(field);
                isId = true;
            }
        }
        // With fastFailed false a class without @Id is still built and cached; only the id-related
        // methods fail later.
        if (!isId && fastFailed) {
            throw new IllegalArgumentException("实体类未标示@Id主键字段 " + clazz.getName());
        }
    }

    public static <T> ClassInfo newInstance(Class<T> clazz, boolean fastFailed) {
        ClassInfo classInfo = cache.get(clazz);
        if (classInfo == null) {
            classInfo = new ClassInfo<T>(clazz, fastFailed);
            cache.put(clazz, classInfo);
        } else if (fastFailed && classInfo.idFieldInfo == null) {
            throw new IllegalStateException("Id字段未标示");
        }
        return classInfo;
    }

    public static <T> ClassInfo newInstance(Class<T> clazz) {
        return newInstance(clazz, true);
    }

    /**
     * @param snake true:snake形式,false:camel形式
     * @return 获取insert到数据库对应于数据库的字段名称
     */
    public List<String> getInsertColumns(boolean snake) {
        // obj is null here; it is only read when selective is true.
        return doGetInsertColumns(null, false, snake);
    }

    /**
     * @param snake true:snake形式,false:camel形式
     * @return 获取insert到数据库对应于数据库的字段名称，但是字段不能为null（在obj中）
     */
    public List<String> getInsertColumnsSelective(T obj, boolean snake) {
        return doGetInsertColumns(obj, true, snake);
    }

    /**
     * @param obj       obj
     * @param selective 是否不插入null属性
     * @param snake     true:snake形式,false:camel形式
     * @return 获取insert到数据库对应于数据库的字段名称
     */
    private List<String> doGetInsertColumns(T obj, boolean selective, boolean snake) {
        // The id field is never among these columns since it is not in otherFieldsInfo; in
        // selective mode the result depends on obj, so pair it with getInsertValuesSelective on
        // the same unchanged object.
        ArrayList<String> results = new ArrayList<String>(otherFieldsInfo.size());
        for (FieldInfo fieldInfo : otherFieldsInfo) {
            if (fieldInfo.isTransient()) {
                continue;
            }
            if (selective && fieldInfo.getValue(obj) == null) {//不插入值为null的字段
                continue;
            }
            results.add(fieldInfo.getName(snake));
        }
        return results;
    }

    /**
     * @return 获取insert到数据库对应于数据库的值列表
     */
    public List<Object> getInsertValues(T obj) {
        return doGetInsertValues(obj, false);
    }

    /**
     * @return 获取insert到数据库对应于数据库的值列表，不能为null
     */
    public List<Object> getInsertValuesSelective(T obj) {
        return doGetInsertValues(obj, true);
    }

    /**
     * @return 获取insert到数据库对应于数据库的值列表
     */
    private List<Object> doGetInsertValues(T obj, boolean selective) {
        // Uses the same order and skip rules as doGetInsertColumns, e.g. with fields name set, age
        // null and note transient, selective mode yields one column and one value for name,
        // non-selective yields name and age with values [name value, null].
        ArrayList<Object> results = new ArrayList<Object>(otherFieldsInfo.size() + 1);
        for (FieldInfo fieldInfo : otherFieldsInfo) {
            if (fieldInfo.isTransient()) {
                continue;
            }
            if (selective && fieldInfo.getValue(obj) == null) {//不插入值为null的字段
                continue;
            }
            results.add(fieldInfo.getValue(obj));
        }
        return results;
    }


    /**
     * @param snake true 返回snake命名规范的表名,false 返回驼峰命名规范的表名
     * @return 对应的表名称
     */
    public String getTableName(boolean snake) {
        // A non-empty @Table name wins over both naming forms, e.g. @Table(name="t_user") returns
        // t_user whatever snake is.
        String tableName = classOnlyInfo.getNameInTable();
        if (tableName != null) {
            return tableName;
        }
        if (snake) {
            return classOnlyInfo.getSnakeClassName();
        }
        return classOnlyInfo.getClassName();
    }

    /**
     * 主键字段名
     *
     * @param snake true 返回snake命名规范的主键名,false 返回驼峰命名规范的主键名
     * @return 主键名
     */
    public String getIdName(boolean snake) {
        // A non-empty @Column name on the id field takes precedence over both the snake and camel
        // forms.
        checkIdInfo();
        String columnName = idFieldInfo.getColumnName();
        if (columnName != null) {
            return columnName;
        }
        if (snake) {
            return idFieldInfo.getSnakeName();
        }
        return idFieldInfo.getFieldName();
    }

    public Object getIdValue(T t) {
        checkIdInfo();
        return idFieldInfo.getValue(t);
    }

    public void setIdValue(T t, Object value) {
        checkIdInfo();
        idFieldInfo.setValue(t, value);
    }

    /**
     * Guard run before each id access; the message names the entity class.
     */
    public void checkIdInfo() {
        if (idFieldInfo == null) {
            throw new IllegalArgumentException("实体类未标示@Id主键字段 " + classOnlyInfo.getClazz().getName());
        }
    }

    /**
     * @param snake true:snake形式,false:camel形式
     * @return update sql语句中 set部分的语句，包含占位符 ?
     */
    public String getUpdateSetSqlSnippet(boolean snake) {
        return doGetUpdateSetSqlSnippet(null, false, snake);
    }

    /**
     * @param snake true:snake形式,false:camel形式
     * @return update sql语句中 set部分的语句，包含占位符 ?,只更新Not Null的字段
     */
    public String getUpdateSetSqlSnippetSelective(T obj, boolean snake) {
        return doGetUpdateSetSqlSnippet(obj, true, snake);
    }

    /**
     * @param snake true:snake形式,false:camel形式
     * @return update sql语句中 set部分的语句，包含占位符 ?
     */
    public String doGetUpdateSetSqlSnippet(T obj, boolean selective, boolean snake) {
        // Each kept field becomes name=? and the parts are joined by Utils.join with a comma
        // separator; the id is not part of this SET list.
        List<String> setList = new ArrayList<String>(otherFieldsInfo.size());
        for (FieldInfo field : otherFieldsInfo) {
            if (field.isTransient()) {
                continue;
            }
            if (selective && field.getValue(obj) == null) {
                continue;
            }
            setList.add(field.getName(snake) + "=?");
        }
        return Utils.join(",", setList);
    }

    public List<Object> getUpdateSetValues(T obj) {
        return doGetUpdateSetValues(obj, false);
    }

    public List<Object> getUpdateSetValuesSelective(T obj) {
        return doGetUpdateSetValues(obj, true);
    }

    /**
     * Must be called with the same obj and selective flag as the SET snippet so each ? receives
     * its value in order.
     */
    private List<Object> doGetUpdateSetValues(T obj, boolean selective) {
        List<Object> results = new ArrayList<Object>(otherFieldsInfo.size());
        for (FieldInfo field : otherFieldsInfo) {
            if (field.isTransient()) {
                continue;
            }
            if (selective && field.getValue(obj) == null) {
                continue;
            }
            results.add(field.getValue(obj));
        }
        return results;
    }


    /**
     * Builds a fresh list, so callers can modify it without touching the cached info; the id entry
     * is appended last.
     */
    public List<FieldInfo> getFieldsInfo() {
        List<FieldInfo> results = new ArrayList<FieldInfo>(otherFieldsInfo);
        results.add(idFieldInfo);
        return results;
    }

    public T createByDefaultConstructor() {
        Class<T> clazz = classOnlyInfo.getClazz();
        // getConstructors returns only public constructors, so a class whose no-arg constructor is
        // not public ends in the final IllegalStateException.
        Constructor<?>[] constructors = clazz.getConstructors();
        T obj = null;
        for (Constructor<?> constructor : constructors) {
            constructor.setAccessible(true);
            int count = constructor.getParameterTypes().length;
            // The first parameterless constructor found is used; each reflective failure is
            // wrapped in IllegalStateException with the class name.
            if (count == 0) {
                try {
                    obj = (T) constructor.newInstance();
                } catch (InstantiationException e) {
                    throw new IllegalStateException("对应实体类型没有无参构造函数" + clazz.getName(), e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("对应实体类型没有无参构造函数" + clazz.getName(), e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("对应实体类型没有无参构造函数" + clazz.getName(), e);
                }
                break;
            }
        }
        if (obj == null) {
            throw new IllegalStateException("没有无参构造方法" + clazz.getName());
        }
        return obj;
    }

    private void setIdField(Field id) {
        this.idFieldInfo = new FieldInfo(id);
    }

    private void addOtherFields(Field other) {
        FieldInfo fieldInfo = new FieldInfo(other);
        otherFieldsInfo.add(fieldInfo);
    }

    public Class getIdType() {
        checkIdInfo();
        return this.idFieldInfo.getType();
    }

    /**
     * Class-level naming data, extracted once when the info is built.
     */
    class ClassOnlyInfo {
        private Class clazz;
        private String className;
        private String snakeClassName;
        private String nameInTable;//可能需要指定

        public ClassOnlyInfo(Class clazz) {
            this.clazz = clazz;
            doExtractClass(clazz);
        }

        private void doExtractClass(Class<?> clazz) {
            this.className = clazz.getSimpleName();
            this.snakeClassName = Utils.camelToSnake(className);
            Table tableAnnotation = clazz.getAnnotation(Table.class);
            // An empty @Table name is ignored, leaving nameInTable null so getTableName falls back
            // to the class name forms.
            if (tableAnnotation != null && !tableAnnotation.name().isEmpty()) {
                this.nameInTable = tableAnnotation.name();
            }
        }

        public Class getClazz() {
            return clazz;
        }

        public String getClassName() {
            return className;
        }

        public String getSnakeClassName() {
            return snakeClassName;
        }

        public String getNameInTable() {
            return nameInTable;
        }

    }

    public class FieldInfo {
        private Field field;
        private Class type;
        private String fieldName;//可能需要指定
        private String snakeName;//可能需要指定
        private String columnName;
        private boolean transients;

        public FieldInfo(Field field) {
            this.field = field;
            doExtractField(this.field);
        }

        public String getName(boolean snake) {
            if (columnName != null) {
                return columnName;
            }
            if (snake) {
                return snakeName;
            } else {
                return fieldName;
            }
        }

        private void doExtractField(Field field) {
            // Made accessible once here so later get and set calls on private fields do not throw
            // IllegalAccessException.
            field.setAccessible(true);
            type = field.getType();
            fieldName = field.getName();
            snakeName = Utils.camelToSnake(this.fieldName);
            Column annotation = field.getAnnotation(Column.class);
            if (annotation != null && !annotation.name().isEmpty()) {
                this.columnName = annotation.name();
            }
            Transient transientAno = field.getAnnotation(Transient.class);
            // Transient fields stay in otherFieldsInfo, but every insert and update builder skips
            // them.
            this.transients = transientAno != null;
        }

        public Field getField() {
            return field;
        }

        public Class getType() {
            return type;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getSnakeName() {
            return snakeName;
        }

        public String getColumnName() {
            return columnName;
        }

        public boolean isTransient() {
            return this.transients;
        }

        /**
         * IllegalAccessException is rethrown unchecked; obj must be an instance of the declaring
         * class or Field.get rejects it.
         */
        public Object getValue(Object obj) {
            try {
                return field.get(obj);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        public void setValue(T t, Object value) {
            try {
                field.set(t, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

    }

}
