package cn.com.cyvera.baselib.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The cached icon of an installed app, as base64 PNG and as a file path. */
@Entity(tableName = "app_icons")
data class AppIcons(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val appName: String?,
    val packageName: String?,
    @ColumnInfo(name = "icon_base64") val iconBase64: String?,
    @ColumnInfo(name = "icon_path") val iconPath: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
