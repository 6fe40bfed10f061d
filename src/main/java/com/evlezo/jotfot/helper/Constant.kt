/*
 * Holds the seller app's shared constants: server URLs, API action names, request and response
 * field keys, stock and order status strings, display lists, and two mutable app-wide settings.
 * The URL vals are built from BASE_URL once, when the object is first loaded, while const values
 * are inlined into calling code at compile time. LANGUAGE and SETTING_CURRENCY_SYMBOL are plain
 * vars, so every reader in the process sees the latest assignment. filterValues calls
 * ApiConfig.toTitleCase during object initialization, so an exception there makes the first access
 * to any non-const member of Constant fail.
 */
package com.evlezo.jotfot.helper

object Constant {
    /**
     * System.getProperty returns the given default when "seller.base_url" is unset. The property
     * is read only once, when the object initializes, so it must be set before Constant is first
     * touched; later changes do not reach BASE_URL or the URLs built from it.
     */
    val BASE_URL: String = System.getProperty("seller.base_url", "https://app.seller-market.example/")
    const val SUB_URL = "seller/"
    /**
     * Built from BASE_URL and SUB_URL when Constant is first loaded (BASE_URL comes from the system
     * property "seller.base_url" if set), so changing either prefix moves every API
     * call; BASE_URL must keep its trailing slash or the joined path breaks.
     */
    val MAIN_URL = "$BASE_URL${SUB_URL}api/api-v1.php"
    /**
     * Built once from BASE_URL without SUB_URL, so these pages sit directly under the base path
     * rather than under the seller/ API path.
     */
    val SELLER_POLICY = "${BASE_URL}seller-play-store-privacy-policy.php"
    val SELLER_TERMS = "${BASE_URL}seller-play-store-terms-conditions.php"

    const val LOAD_ITEM_LIMIT = 10
    const val maintenance = "maintenance"

    const val AccessKey = "accesskey"
    const val AccessKeyVal = "YOUR_ACCESS_KEY"

    const val AUTHORIZATION = "Authorization"
    const val GET_SHIPPING_TYPE = "get_shipping_type"
    const val SHIPPING_TYPE = "shipping_type"
    const val JWT_KEY = "JWT_SECRET_KEY"
    const val IS_USER_LOGIN = "is_user_login"
    const val LOGIN = "login"
    const val FCM_ID = "fcm_id"
    const val GetVal = "1"

    const val GET_CATEGORIES = "get_categories"
    const val GET_SUB_CATEGORIES = "get_subcategories"

    const val GET_PRODUCTS = "get_products"
    const val ADD_PRODUCTS = "add_products"
    const val DELETE_VARIANT = "delete_variant"
    const val TOTAL_PRODUCTS = "total_products"
    const val TOTAL_SOLD_OUT_PRODUCTS = "total_sold_out_products"
    const val TOTAL_LOW_STOCK_COUNT = "total_low_stock_count"
    const val TOTAL_ORDERS = "total_orders"
    const val PRODUCT_ID = "product_id"
    const val VARIANT_ID = "variant_id"
    const val ORDER_ID = "order_id"
    const val PRODUCT_VARIANT_ID = "product_variant_id"
    const val SELLER_ID = "seller_id"
    const val TAX_ID = "tax_id"
    const val GET_TAXES = "get_taxes"
    const val UPDATE_PRODUCTS = "update_products"
    const val TOTAL_SALE = "total_sale"
    const val FILTER = "filter"
    const val GET_SLUG = "get_slug"
    const val GET_REQUESTS = "get_requests"

    const val GET_UNITS = "get_units"

    const val AVAILABLE = "Available"
    const val SOLD_OUT = "out_stock"

    const val LOW_STOCK = "low_stock"

    /**
     * Private, so it is read only inside this object, where filterValues title-cases it.
     */
    private const val ALL = "all"

    const val ADD_PICKUP_LOCATION = "add_pickup_location"
    const val GET_PICKUP_LOCATION = "get_pickup_location"
    const val CREATE_SHIPROCKET_ORDER = "create_shiprocket_order"
    const val GENERATE_AWB = "generate_awb"
    const val PICKUP_NAME = "pickup_location"
    const val SEND_PICKUP_REQUEST = "send_pickup_request"
    const val CANCEL_ORDER = "cancle_order"
    const val VIEW_ORDER_OTP = "view_order_otp"
    const val TRACK_ORDER = "track_order"
    const val UPDATE_ORDER_STATUS = "update_order_status"
    const val CHANGE_STATUS = "change_status"
    const val GET_DELIVERY_BOYS = "get_delivery_boys"
    const val DELIVERY_BOY_ID = "delivery_boy_id"
    const val ASSIGN_DELIVERY_BOY = "assign_delivery_boy"

    const val GET_PINCODES = "get_pincodes"
    const val PINCODES = "pincodes"
    const val DELIVERY_PLACES = "delivery_places"

    const val GET_FINANCIAL_STATISTICS = "get_financial_statistics"
    const val GET_ORDERS = "get_orders"
    /**
     * The same number as LOAD_ITEM_LIMIT, but kept as a String. Changing one does not change the
     * other, so both must be edited together to keep the page sizes equal.
     */
    const val PRODUCT_LOAD_LIMIT = "10"
    const val GET_SELLER_BY_ID = "get_seller_by_id"
    const val MESSAGE = "message"

    const val IMAGE = "image"
    const val LOGO = "logo"
    const val ADDRESS2 = "address_2"
    const val COUNTRY = "country"
    const val STATE = "state"
    const val CITY = "city"
    const val NAME = "name"
    const val EMAIL = "email"
    const val PASSWORD = "password"
    const val ID = "id"
    const val CATEGORY_ID = "category_id"
    const val SUB_CATEGORY_ID = "subcategory_id"
    const val SERVE_FOR = "serve_for"
    const val DATA = "data"
    const val VARIANT_OTHER_IMAGES = "images"
    /**
     * The square brackets are part of the field name string itself.
     */
    const val OTHER_IMAGES = "other_images[]"
    const val MEASUREMENT = "measurement"
    const val MEASUREMENT_UNIT_ID = "measurement_unit_id"
    const val STOCK_UNIT_ID = "stock_unit_id"
    const val DELETE_OTHER_IMAGES = "delete_other_images"
    const val DELETE_VARIANT_IMAGES = "delete_variant_images"
    const val RETURN_DAYS = "return_days"
    const val CANCELABLE_STATUS = "cancelable_status"
    const val TILL_STATUS = "till_status"
    const val TYPE = "type"
    const val PRICE = "price"
    const val STOCK = "stock"
    const val INDICATOR = "indicator"
    const val WEIGHT = "weight"
    const val LENGTH = "length"
    const val BREADTH = "breadth"
    const val HEIGHT = "height"
    const val MANUFACTURER = "manufacturer"
    const val MADE_IN = "made_in"
    const val DESCRIPTION = "description"
    const val DISCOUNTED_PRICE = "discounted_price"
    const val SEND_REQUEST = "send_request"
    const val UPDATE_SELLER_FCM_ID = "update_admin_fcm_id"
    const val PINCODE_ID = "pincode_id"
    const val MOBILE = "mobile"
    const val ADDRESS = "address"
    const val TYPE_ID = "type_id"
    const val OLD = "old"
    const val NEW = "new"
    const val UPDATED_BALANCE = "updated_balance"
    const val BALANCE = "balance"
    const val AMOUNT = "amount"
    const val CURRENCY = "currency"
    const val CUSTOMER_PRIVACY = "customer_privacy"
    const val SUB_TOTAL = "subtotal"
    const val SHOW = "show"
    const val HIDE = "hide"
    const val HIGH = "high"
    const val LOW = "low"


    const val FROM = "from"
    const val SHIPMENT_ID = "shipment_id"
    const val PICKUP_LOCATIONS = "pickup_locations"
    const val STORE_NAME = "store_name"
    const val PICKUP_LOCATION = "pickup_location"
    const val PIN_CODE = "pin_code"
    const val SELLER = "seller"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val PHONE = "phone"

    const val ORDER_ITEM_ID = "order_item_id"
    const val ORDER_ITEM_IDs = "order_item_ids"
    const val STATUS = "status"
    const val SORT = "sort"
    const val SEARCH = "search"
    const val LIMIT = "limit"
    const val OFFSET = "offset"
    const val TOTAL = "total"
    const val RECEIVED = "received"
    const val PROCESSED = "processed"
    const val SHIPPED = "shipped"
    const val DELIVERED = "delivered"
    const val CANCELLED = "cancelled"
    const val RETURNED = "returned"

    const val START_DATE = "start_date"
    const val END_DATE = "end_date"

    /**
     * Each label has a leading and a trailing space, and that space is part of the text. Any code
     * that reads an entry's position depends on this order: index 0 is newest first and index 3 is
     * price lowest first.
     */
    val sortValues =
        arrayOf<CharSequence>(" Newest to Oldest ", " Oldest to Newest ", " Price Highest to Lowest ", " Price Lowest to Highest ")

    /**
     * Private like ALL, so filterValues is the only place this text is read, while SOLD_OUT_TEXT
     * stays public.
     */
    private const val LOW_STOCK_TEXT = "Low Stock"
    const val SOLD_OUT_TEXT = "Sold Out"

    /**
     * Not persisted by this object. It starts as "en" in every new process until some code assigns
     * it.
     */
    var LANGUAGE = "en"

    /**
     * Built once at initialization in this order: the title-cased ALL, then "Sold Out", then "Low
     * Stock". These are display labels and differ from the key strings SOLD_OUT ("out_stock") and
     * LOW_STOCK.
     */
    val filterValues = arrayOf<CharSequence>(ApiConfig.toTitleCase(ALL), SOLD_OUT_TEXT, LOW_STOCK_TEXT)

    /**
     * Holds no symbol until some code assigns it. After that, the value is shared by every reader
     * in the process.
     */
    var SETTING_CURRENCY_SYMBOL = ""

    const val ERROR = "error"
    const val RETURN_STATUS = "return_status"
}
