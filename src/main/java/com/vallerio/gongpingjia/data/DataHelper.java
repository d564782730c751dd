/*
 * Opens the app's SQLite database through ORMLite with two query-history tables and hands out a
 * cached DAO for each. onCreate builds both tables. onUpgrade drops both and rebuilds them, so
 * raising DATABASE_VERSION erases all saved history.
 */
package com.vallerio.gongpingjia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "gongpingjia.db";
	private static final int DATABASE_VERSION = 1;
	
	private Dao<LicenceQueryHistoryData, String> licenceQueryDao = null;
	private Dao<CarQueryHistoryData, String> carQueryDao = null;

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LicenceQueryHistoryData.class);
			TableUtils.createTable(connectionSource, CarQueryHistoryData.class);
		} catch (SQLException e) {
			// The failure is only logged, so the helper goes on with whichever table was created
			// before the error.
			Log.e(DataHelper.class.getName(), "创建数据库失败", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// Passing true as ignoreErrors lets a missing table pass; if a drop still throws, the
			// catch skips onCreate and the tables are not rebuilt.
			TableUtils.dropTable(connectionSource, LicenceQueryHistoryData.class, true);
			TableUtils.dropTable(connectionSource, CarQueryHistoryData.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "更新数据库失败", e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void close() {
		super.close();
		// Clearing the cached DAOs makes the getters fetch new ones if the helper is used again
		// after closing.
		licenceQueryDao = null;
		carQueryDao = null;
	}
	
	public Dao<LicenceQueryHistoryData, String> getLicenceQueryDao() {
		if (licenceQueryDao == null) {
			try {
				// If getDao throws, this returns null and the next call tries again.
				licenceQueryDao = getDao(LicenceQueryHistoryData.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return licenceQueryDao;
	}
	
	public Dao<CarQueryHistoryData, String> getCarQueryDao() {
		if (carQueryDao == null) {
			try {
				carQueryDao = getDao(CarQueryHistoryData.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return carQueryDao;
	}
}
