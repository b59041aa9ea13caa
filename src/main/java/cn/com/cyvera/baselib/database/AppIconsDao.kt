package cn.com.cyvera.baselib.database

/** The cached app icons; AppDatabase_Impl supplies the implementation. */
interface AppIconsDao {
    suspend fun insert(icon: AppIcons): Long

    suspend fun getAppIconByPackageName(packageName: String): AppIcons?
}
