package com.galvivo

import com.galvivo.promotion.PromotionImpl
import org.json.JSONObject

/** Promotions: the engagement events the game hears of, and the promotion data of the signed-in user. */
object Promotion {
    fun interface EngagementListener { fun onEngagement(result: ResultAPI, event: String, param: JSONObject?) }

    /** Fetches the promotion data again, for the user now signed in. */
    fun updatePromotionData() = PromotionImpl.updatePromotionData()
}
