/*
 * Picks n integer ids for a table column, filling gaps below the current maximum first and then
 * counting up from it. Over the Hibernate session's JDBC connection it reads all column values in
 * ascending order, the row count and the maximum. For example, with ids 1, 2 and 4 and n = 2, the
 * gap 3 fills the first slot and 4 + 1 = 5 fills the second, giving [3, 5].
 */
package com.elviro.vpn.server;

import app.logging.LogConfig;

import org.apache.commons.dbutils.DbUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class IdAllocator
{
    private static Logger logger = LogConfig
            .getLogger(IdAllocator.class);

    /**
     * Returns an array of length n. Only SQLException is logged here; it and any other exception
     * are passed to the caller.
     */
    public static final int[] allocateIds(org.hibernate.Session sess, String table,
            String column, int n) throws Exception
    {
        Statement stmtSearch = null;
        Statement stmtMin = null;
        Statement stmtMax = null;
        int maxGap = -1;
        int[] ids = null;
        int gapStart = 0;
        int startValue = -1;
        int min = -1;
        int max = -1;

        try
        {
            ids = new int[n];
            java.sql.Connection con = sess.connection();

            stmtSearch = con.createStatement();
            stmtMin = con.createStatement();
            stmtMax = con.createStatement();

            String querySql = "select " + column + " from " + table
                    + " order by " + column;
            ResultSet rs = stmtSearch.executeQuery(querySql);

            // Despite the name, this is the row count, used to size the array of existing ids.
            String minSql = "select count(" + column + ") as c1 from " + table;
            ResultSet rsMin = stmtMin.executeQuery(minSql);
            rsMin.next();

            String maxSql = "select Max(" + column + ") as c1 from " + table;
            ResultSet rsMax = stmtMax.executeQuery(maxSql);
            rsMax.next();
            int minCount = rsMin.getInt("c1");
            // MAX over an empty table is SQL NULL, which getInt returns as 0, so an empty table
            // yields ids 1 to n.
            int maxNum = rsMax.getInt("c1");

            int[] eids = new int[minCount];
            while (rs.next())
            {
                int eid = rs.getInt(column);
                eids[gapStart++] = eid;
            }

            gapStart = 0;
            int count = 0;
            // Checks only values below the maximum: a value present in the table advances
            // gapStart, and a missing one fills the next free slot until n slots are used.
            for (int i = 1; i < maxNum; i++)
            {
                if (eids[gapStart] == i)
                {
                    gapStart = gapStart + 1;
                } else if (maxGap < n - 1)
                {
                    maxGap++;
                    ids[maxGap] = i;
                }
            }
            // Fills the remaining slots with consecutive values above the maximum, maxNum + 1,
            // maxNum + 2 and so on.
            if (maxGap <= n - 1)
            {
                count = 0;
                for (int i = maxGap + 1; i < n; i++)
                {
                    count += 1;
                    ids[i] = maxNum + count;
                }
            }

        } catch (SQLException e)
        {
            logger.error(e, e);
            throw e;
        } finally
        {
            // Closing each statement also closes its ResultSet under JDBC rules.
            DbUtils.closeQuietly(stmtSearch);
            DbUtils.closeQuietly(stmtMin);
            DbUtils.closeQuietly(stmtMax);
        }

        return ids;

    }
}
