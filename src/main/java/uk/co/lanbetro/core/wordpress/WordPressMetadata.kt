/*
 * Carries an entry's contact details, social links, event details, booking link and coordinates as
 * Gson reads them. SerializedName maps hyphenated JSON keys such as phone-number onto camel-case
 * properties.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so keys absent from the JSON stay null, and WordPressHTML skips null
 * values when building its markup.
 */
class WordPressMetadata(
    val address: String?,
    val website: String?,
    val email: String?,
    @SerializedName("phone-number") val phoneNumber: String?,
    @SerializedName("mobile-number") val mobileNumber: String?,
    val facebook: String?,
    val instagram: String?,
    val twitter: String?,
    val youtube: String?,
    @SerializedName("trip-advisor") val tripAdvisor: String?,
    val facilities: Map<String, String>?,
    @SerializedName("start-date") val startDate: Long?,
    @SerializedName("end-date") val endDate: Long?,
    val cost: String?,
    val date: String?,
    val time: String?,
    @SerializedName("age-limit") val ageLimit: String?,
    @SerializedName("book-now-link") val bookNowLink: String?,
    val latitude: Double?,
    val longitude: Double?
)
