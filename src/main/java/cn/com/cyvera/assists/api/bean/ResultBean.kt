package cn.com.cyvera.assists.api.bean

//返回类型
data class ResultBean(val message: String)
