package com.prilerex.hivecore

import org.json.JSONObject

/** Plain-call form of [JSONObject.putCI]. */
fun putCI(json: JSONObject): JSONObject = json.putCI()
