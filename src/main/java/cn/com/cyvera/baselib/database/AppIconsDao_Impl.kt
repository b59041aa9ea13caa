package cn.com.cyvera.baselib.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import io.ktor.server.engine.ShutdownHookLambda

/** AppIconsDao over the icon statements. */
class AppIconsDao_Impl(private val __db: RoomDatabase) : AppIconsDao {
    @JvmField
    val __insertAdapterOfAppIcons = object : EntityInsertAdapter<AppIcons>() {
        override fun createQuery() = "INSERT OR REPLACE INTO `app_icons` ($COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: AppIcons) = with(statement) {
            bindLong(1, entity.id)
            bindNullable(2, entity.appName)
            bindNullable(3, entity.packageName)
            bindNullable(4, entity.iconBase64)
            bindNullable(5, entity.iconPath)
            bindLong(6, entity.createdAt)
            bindLong(7, entity.updatedAt)
        }
    }

    override suspend fun insert(icon: AppIcons): Long = performSuspending(__db, false, true, ShutdownHookLambda(4, this, icon)) as Long

    override suspend fun getAppIconByPackageName(packageName: String): AppIcons? =
        performSuspending(__db, true, false) { connection ->
            connection.run("SELECT $COLUMNS FROM app_icons WHERE packageName = ? ORDER BY updatedAt DESC LIMIT 1", { bindNullable(1, packageName) }) {
                if (step()) AppIcons(getLong(0), textOrNull(1), textOrNull(2), textOrNull(3), textOrNull(4), getLong(5), getLong(6)) else null
            }
        }

    private companion object {
        const val COLUMNS = "`id`,`appName`,`packageName`,`icon_base64`,`icon_path`,`createdAt`,`updatedAt`"
    }
}
