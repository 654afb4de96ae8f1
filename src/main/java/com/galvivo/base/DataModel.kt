package com.galvivo.base

/** Base of the platform's data records. */
open class DataModel
