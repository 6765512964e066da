/*
 * Tests of ClassInfo, which reads JPA annotations on a class to derive table, id and column names
 * and the SQL pieces and values for inserts and updates. Names come from @Table and @Column when
 * they give one, and otherwise from the class or field name. A true argument gives snake_case
 * names; false gives the raw names. The @Id field is left out of insert columns and update set
 * lists, and @Transient fields never appear. The last test runs these pieces as real SQL against a
 * shop_item table.
 */
package com.melvotra.common.db.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.junit.Test;

import com.melvotra.common.db.AutoKey;
import com.melvotra.common.db.JdbcTemplate;
import com.melvotra.common.db.LocalDatabase;
import com.melvotra.common.db.util.Utils;

public class ClassInfoTest {

    @Table(name = "shop_item")
    public static class ShopItem {
        @Id
        @Column(name = "item_id")
        private Integer id;
        private String itemName;
        private Integer unitPrice;
        @Transient
        private String note;
    }

    @Table
    public static class PlainRecord {
        @Column(length = 40)
        private String recordName;
    }

    @Test
    public void namesAndSqlPiecesComeFromTheAnnotations() {
        ClassInfo<ShopItem> info = ClassInfo.newInstance(ShopItem.class);
        assertEquals("shop_item", info.getTableName(false));
        assertEquals("item_id", info.getIdName(false));
        assertEquals(Arrays.asList("item_name", "unit_price"), info.getInsertColumns(true));
        assertEquals(Arrays.asList("itemName", "unitPrice"), info.getInsertColumns(false));
        assertEquals("item_name=?,unit_price=?", info.getUpdateSetSqlSnippet(true));

        // Only itemName is set, so unitPrice stays null.
        ShopItem item = info.createByDefaultConstructor();
        item.itemName = "pen";
        item.note = "not stored";
        // The full values keep null for unitPrice. The selective variants below drop null fields,
        // leaving only itemName and pen.
        assertEquals(Arrays.asList("pen", null), info.getInsertValues(item));
        assertEquals(Arrays.asList("item_name"), info.getInsertColumnsSelective(item, true));
        assertEquals(Arrays.<Object>asList("pen"), info.getInsertValuesSelective(item));
        assertEquals("itemName=?", info.getUpdateSetSqlSnippetSelective(item, false));
        assertEquals(Arrays.<Object>asList("pen"), info.getUpdateSetValuesSelective(item));
    }

    @Test
    public void classWithoutIdIsRefusedAndUnnamedAnnotationsKeepTheDerivedNames() {
        try {
            // The one-argument factory requires an @Id; the factory with false accepts the class.
            ClassInfo.newInstance(PlainRecord.class);
            fail("a class without @Id must be refused");
        } catch (IllegalArgumentException expected) {
        }
        ClassInfo<PlainRecord> info = ClassInfo.newInstance(PlainRecord.class, false);
        assertEquals("plain_record", info.getTableName(true));
        assertEquals("PlainRecord", info.getTableName(false));
        assertEquals(Arrays.asList("record_name"), info.getInsertColumns(true));
        try {
            // Even when the class is accepted, asking for the id name of a class without @Id
            // throws.
            info.getIdName(true);
            fail("a class without @Id has no id name");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void piecesInsertAndUpdateARow() throws SQLException {
        JdbcTemplate jdbc = new JdbcTemplate(LocalDatabase.dataSource());
        jdbc.update("drop table if exists shop_item");
        jdbc.update("create table shop_item (item_id int auto_increment primary key, item_name varchar(20), unit_price int)");
        ClassInfo<ShopItem> info = ClassInfo.newInstance(ShopItem.class);
        ShopItem item = info.createByDefaultConstructor();
        item.itemName = "pen";
        item.unitPrice = 3;

        // The holder's type follows the id field's type, Integer here.
        AutoKey key = AutoKey.newInstanceWithType(info.getIdType());
        jdbc.update("insert into " + info.getTableName(true) + " (" + Utils.join(",", info.getInsertColumns(true))
                + ") values (?, ?)", info.getInsertValues(item), key);
        assertNotNull(key.get());
        // The generated key is copied into the entity so the update below can bind it in its where
        // clause.
        info.setIdValue(item, key.get());

        item.unitPrice = 12;
        // Copied into a new list because the id is appended after the set values, matching the
        // final placeholder in the where clause.
        List<Object> values = new ArrayList<Object>(info.getUpdateSetValues(item));
        values.add(info.getIdValue(item));
        assertEquals(1, jdbc.update("update " + info.getTableName(true) + " set " + info.getUpdateSetSqlSnippet(true)
                + " where " + info.getIdName(true) + " = ?", values));
        Map<String, Object> row = jdbc.queryForObject("select * from shop_item");
        assertEquals(key.get(), row.get("item_id"));
        assertEquals("pen", row.get("item_name"));
        // The expected Integer 12 checks that the int column comes back as an Integer.
        assertEquals(12, row.get("unit_price"));
    }

}
