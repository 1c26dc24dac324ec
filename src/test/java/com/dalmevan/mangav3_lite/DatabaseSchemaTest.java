/*
 * Checks the local SQLite schema that Application.onCreate builds. The test deletes the database
 * file, restarts the app, and compares each table's column list and the idx indexes. It then adds
 * a row, rebuilds one table in an older one-column shape and restarts again, to see that rows are
 * kept and the missing column is added. Both helpers go through the c_ConexionesBD singleton, so
 * they read whatever connection the latest onCreate left open.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;

import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J27: the tables of assets/BD.XML are made on the first start and kept, rows and all, on later starts. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    static String columns(String table) {
        StringBuilder b = new StringBuilder();
        c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("PRAGMA table_info(" + table + ")");
        // moveToFirst is checked before the do-while so an empty result skips the loop. The space
        // the loop adds after the last name is trimmed on return.
        if (c_Cursor.moveToFirst(c))
            do b.append(c.getString("name")).append(' ');
            while (c.moveToNext());
        return b.toString().trim();
    }

    static String scalar(String sql) {
        return c_ConexionesBD.getInstance().ExecuteEscalar(sql);
    }

    @Test
    public void schemaIsMadeOnTheFirstStartAndKeptOnLaterOnes() throws Exception {
        // First start: no database file.
        c_ConexionesBD.getInstance().close();
        // The connection is closed first so the file can be removed and onCreate has to open and
        // build a new database.
        new File(Sistema.BD_PATH + "MangaWorld.db").delete();
        Application.getInstance().onCreate();
        assertEquals("_id mangaid languaje titulo", columns("fav"));
        assertEquals("_id mangaid sourceid chapter page pages", columns("marc"));
        assertEquals("_id title chapter sourceid state mangaid t image chapterid orden sourcename", columns("downloads"));
        assertEquals("_id mangadataid idioma last_chapter titulo source img sourceid", columns("notif_capitulos"));
        assertEquals("_id mangaid", columns("notificacion"));
        assertEquals("_id nick pass email imagen fechanacimiento sexo ultimo_acceso", columns("user"));
        // group_concat over an ordered subquery gives the index names sorted and space-joined, for
        // example "idx_downloads idx_marc". The idx% pattern leaves out names such as
        // sqlite_autoindex_*.
        assertEquals("idx_downloads idx_marc", scalar("select group_concat(name, ' ') from (select name from sqlite_master where type = 'index' and name like 'idx%' order by name)"));

        // A later start keeps the rows, and gives a table of an older schema its missing column.
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (1, 0, 'Blue Harbor')");
        // Rebuilds notificacion in an older shape without mangaid and puts row 7 in it, so the
        // next start has to add the column without losing the row.
        c_ConexionesBD.getInstance().ExecuteNonQuery("drop table notificacion");
        c_ConexionesBD.getInstance().ExecuteNonQuery("create table notificacion (_id integer primary key autoincrement)");
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (_id) values (7)");
        // Second start on the existing file: the fav row and notificacion row 7 must survive, and
        // notificacion must gain mangaid.
        Application.getInstance().onCreate();
        assertEquals("1 Blue Harbor", scalar("select mangaid || ' ' || titulo from fav"));
        assertEquals("_id mangaid", columns("notificacion"));
        assertEquals("7", scalar("select _id from notificacion"));
    }
}
