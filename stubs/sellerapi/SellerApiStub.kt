// STAND-IN, not the real server: a small working replacement of the marketplace's seller API
// (seller/api/api-v1.php), which can't be had here. The tests and the README's start command run it
// in-process on 127.0.0.1; it keeps its state in memory, loaded from seller-seed.json, and answers
// every action the app sends from that state and the request.
package sellerapi

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.evlezo.jotfot.helper.Constant
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SellerApiStub {
    private var server: HttpServer? = null
    private var base = ""
    private lateinit var db: JSONObject
    private var params: Map<String, String> = emptyMap()
    private var files: List<Pair<String, String>> = emptyList()

    private class Fail(msg: String) : Exception(msg)
    private fun fail(msg: String): Nothing = throw Fail(msg)

    /** Starts the server once per JVM (a second class loader reuses the first one's) and points the app at it. */
    @Synchronized
    fun start(): String {
        System.getProperty("sellerapi.base")?.let { return it }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 0)), 0)
        base = "http://127.0.0.1:${s.address.port}/"
        System.setProperty("seller.base_url", base)
        load()
        s.createContext("/") { synchronized(this) { handle(it) } }
        s.start()
        server = s
        System.setProperty("sellerapi.base", base)
        return base
    }

    /** Throws away every write and reloads the seed. */
    fun reset() {
        if (server != null) synchronized(this) { load() } else {
            val c = URL(start() + "stub-reset").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.responseCode
            c.disconnect()
        }
    }

    private fun load() {
        val text = javaClass.getResourceAsStream("/seller-seed.json")!!.reader().readText()
        db = JSONObject(text.replace("\"upload/", "\"${base}upload/"))
        for (o in rows("orders")) {
            fill(o, """{"delivery_charge":"0","wallet_balance":"0","promo_code":"","promo_discount":"0","discounted_price":"0","order_note":""}""")
            for (i in o.getJSONArray("items").objs()) {
                fill(i, """{"image":"","discounted_price":"0","is_canceled":"","tax_percentage":"0","tax_amount":"0","weight":"0","pickup_location":"","pickup_status":"0",
                    "shipping_method":"local","shipment_id":"","awb_code":"","delivery_boy_id":"","delivery_boy_name":""}""")
                if (!i.has("activities")) i.put("activities", JSONArray().put(JSONObject()
                    .put("date", o.getString("date_added")).put("status", "received").put("activity", "Order received").put("location", "")))
            }
        }
        rows("products").forEach(::fillProduct)
    }

    private fun fill(o: JSONObject, defaults: String) {
        val d = JSONObject(defaults)
        d.keys().forEach { if (!o.has(it)) o.put(it, d.get(it)) }
    }

    private fun fillProduct(pr: JSONObject) {
        fill(pr, """{"subcategory_id":"0","tax_id":"","indicator":"0","manufacturer":"","made_in":"","return_status":"0","return_days":"0",
            "cancelable_status":"0","till_status":"","other_images":[],"status":"1","delivery_places":"","pincodes":"","standard_shipping":"0","pickup_location":""}""")
        for (v in pr.getJSONArray("variants").objs()) {
            fill(v, """{"discounted_price":"0","serve_for":"Available","weight":"0","height":"0","length":"0","breadth":"0","images":[]}""")
            v.put("product_id", pr.getString("id")).put("type", pr.getString("type"))
        }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST" && path.endsWith("stub-reset")) load()
        if (ex.requestMethod != "POST" || !path.endsWith("api-v1.php")) {
            ex.sendResponseHeaders(if (path.endsWith("stub-reset")) 200 else 404, -1)
            ex.close()
            return
        }
        var action = ""
        val res = try {
            parse(ex)
            if (params[Constant.AccessKey] != Constant.AccessKeyVal) fail("Invalid access key")
            try {
                JWT.require(Algorithm.HMAC256(Constant.JWT_KEY)).build()
                    .verify(ex.requestHeaders.getFirst(Constant.AUTHORIZATION)!!.removePrefix("Bearer ").trim())
            } catch (e: Exception) {
                fail("Unauthorized access: the token is missing or invalid")
            }
            action = actions.keys.firstOrNull { params[it] == Constant.GetVal } ?: fail("Unknown or missing action")
            actions.getValue(action)()
        } catch (e: Exception) {
            JSONObject().put("error", true).put("message", if (e is Fail) e.message else "Server error: $e")
        }
        if (action == Constant.TRACK_ORDER && !res.has("activities")) res.put("activities", JSONArray())
        val out = res.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    /** Form posts (urlencoded, UTF-8) and OkHttp's multipart posts: fields into params, uploaded file names into files. */
    private fun parse(ex: HttpExchange) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        val fields = HashMap<String, String>()
        val uploads = ArrayList<Pair<String, String>>()
        if (type.startsWith("multipart/")) {
            val boundary = "--" + type.substringAfter("boundary=").substringBefore(";").trim('"')
            for (part in String(body, Charsets.ISO_8859_1).split(boundary).drop(1)) {
                if (part.startsWith("--")) break
                val head = part.substringBefore("\r\n\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file != null) uploads.add(name to file)
                else fields[name] = String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
        } else {
            for (kv in String(body, Charsets.UTF_8).split("&").filter { it.isNotEmpty() }) {
                fields[URLDecoder.decode(kv.substringBefore("="), "UTF-8")] = URLDecoder.decode(kv.substringAfter("=", ""), "UTF-8")
            }
        }
        params = fields
        files = uploads
    }

    // ---- helpers ----

    private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun rows(table: String) = db.getJSONArray(table).objs()
    private fun JSONObject.s(key: String): String = optString(key)
    private fun byId(table: String, id: String) = rows(table).find { it.s("id") == id }
    private fun nextId(items: List<JSONObject>) = ((items.maxOfOrNull { it.s("id").toIntOrNull() ?: 0 } ?: 0) + 1).toString()
    private fun req(name: String): String = params[name]?.takeIf { it.isNotBlank() } ?: fail("$name is required")
    private fun opt(name: String) = params[name].orEmpty()
    private fun num(v: String) = v.toDoubleOrNull() ?: 0.0
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    private fun hit(o: JSONObject, vararg keys: String) = opt("search").let { q -> q.isEmpty() || keys.any { o.s(it).contains(q, true) } }
    private fun url(file: String) = "${base}upload/images/$file"

    private fun ok(data: Any, message: String, total: Int? = null): JSONObject = JSONObject().put("error", false)
        .put("message", message).apply { if (total != null) put("total", total.toString()) }.put("data", data)

    /** One page (offset, limit) of a list, with the full count as total; an empty list is an error, as the screens expect. */
    private fun page(list: List<JSONObject>, what: String): JSONObject {
        if (list.isEmpty()) return JSONObject().put("error", true).put("message", "No $what found").put("total", "0").put("data", JSONArray())
        val offset = opt("offset").toIntOrNull() ?: 0
        return ok(JSONArray(list.drop(offset).take(opt("limit").toIntOrNull() ?: list.size)), "$what retrieved successfully", list.size)
    }

    private fun seller(key: String = Constant.SELLER_ID): JSONObject {
        val id = req(key)
        return rows("sellers").find { it.s("id") == id } ?: fail("Seller not found")
    }

    private fun items(o: JSONObject) = o.getJSONArray("items").objs()
    private fun sellerItems(sid: String) = rows("orders").flatMap { o -> items(o).filter { it.s("seller_id") == sid }.map { o to it } }

    /** The order as this seller sees it: only the seller's own items. */
    private fun view(o: JSONObject, sid: String) = JSONObject(o.toString()).put("items", JSONArray(items(o).filter { it.s("seller_id") == sid }))

    private fun sellerOrders(sid: String) = rows("orders").filter { o -> items(o).any { it.s("seller_id") == sid } }
        .sortedByDescending { it.s("date_added") }

    private fun log(item: JSONObject, status: String, activity: String) {
        item.getJSONArray("activities").put(JSONObject().put("date", now()).put("status", status)
            .put("activity", activity).put("location", item.s("pickup_location")))
    }

    private fun soldOut(v: JSONObject) = v.s("serve_for") == "Sold Out" || num(v.s("stock")) <= 0
    private fun lowStock(v: JSONObject) = !soldOut(v) && num(v.s("stock")) <= num(db.getJSONObject("settings").s("low_stock_limit"))
    private fun variants(pr: JSONObject) = pr.getJSONArray("variants").objs()

    /** A product with the names the screens show, looked up from its ids. */
    private fun productOut(pr: JSONObject): JSONObject {
        val o = JSONObject(pr.toString())
        val tax = byId("taxes", pr.s("tax_id"))
        o.put("category_name", byId("categories", pr.s("category_id"))?.s("name").orEmpty())
            .put("subcategory_name", byId("subcategories", pr.s("subcategory_id"))?.s("name").orEmpty())
            .put("tax_title", tax?.s("title").orEmpty()).put("tax_percentage", tax?.s("percentage") ?: "0")
            .put("is_approved", pr.s("is_approved")).put("price", variants(pr).firstOrNull()?.s("price").orEmpty())
        for (v in o.getJSONArray("variants").objs()) {
            v.put("measurement_unit_name", byId("units", v.s("measurement_unit_id"))?.s("name").orEmpty())
                .put("stock_unit_name", byId("units", v.s("stock_unit_id"))?.s("name").orEmpty())
        }
        return o
    }

    // ---- actions ----

    private val actions: Map<String, () -> JSONObject> = mapOf(
        Constant.LOGIN to {
            val s = rows("sellers").find { it.s("mobile") == req(Constant.MOBILE) }
            if (s == null || s.s("password") != req(Constant.PASSWORD)) fail("Invalid mobile or password")
            if (s.s("status") != "1") fail("Your account is not active")
            if (opt(Constant.FCM_ID).isNotEmpty()) s.put(Constant.FCM_ID, opt(Constant.FCM_ID))
            ok(JSONArray().put(s), "Logged in successfully")
        },
        Constant.GET_FINANCIAL_STATISTICS to {
            val s = seller()
            val sid = s.s("id")
            val products = rows("products").filter { it.s("seller_id") == sid }
            val sale = sellerItems(sid).map { it.second }.filter { it.s("is_canceled") != "1" && it.s("active_status") !in listOf("cancelled", "returned") }
                .sumOf { num(it.s("sub_total")) }
            ok(JSONObject().put(Constant.TOTAL_ORDERS, sellerOrders(sid).size.toString())
                .put(Constant.TOTAL_PRODUCTS, products.size.toString())
                .put(Constant.TOTAL_SOLD_OUT_PRODUCTS, products.count { pr -> variants(pr).any(::soldOut) }.toString())
                .put(Constant.TOTAL_LOW_STOCK_COUNT, products.count { pr -> variants(pr).any(::lowStock) }.toString())
                .put(Constant.TOTAL_SALE, String.format(Locale.US, "%.2f", sale))
                .put(Constant.BALANCE, s.s("balance")).put(Constant.CURRENCY, db.getJSONObject("settings").s("currency")), "Statistics retrieved successfully")
        },
        Constant.GET_ORDERS to {
            val sid = seller().s("id")
            var list = sellerOrders(sid).filter { o -> hit(o, "id", "user_name", "mobile") }
            if (opt(Constant.ORDER_ID).isNotEmpty()) {
                list = list.filter { it.s("id") == opt(Constant.ORDER_ID) }.ifEmpty { fail("Order not found") }
            }
            if (opt(Constant.STATUS).isNotEmpty()) list = list.filter { o -> items(o).any { it.s("seller_id") == sid && it.s("active_status") == opt(Constant.STATUS) } }
            page(list.map { view(it, sid) }, "orders")
        },
        Constant.UPDATE_ORDER_STATUS to {
            val s = seller()
            val sid = s.s("id")
            val order = sellerOrders(sid).find { it.s("id") == req(Constant.ORDER_ID) } ?: fail("Order not found")
            val ids = (params[Constant.ORDER_ITEM_ID] ?: params[Constant.ORDER_ITEM_IDs]).orEmpty().split(",").filter { it.isNotBlank() }
            if (ids.isEmpty()) fail("Select at least one item")
            val status = opt(Constant.STATUS)
            val boyId = opt(Constant.DELIVERY_BOY_ID)
            if (status.isEmpty() && boyId.isEmpty()) fail("Select a status or a delivery boy")
            if (status.isNotEmpty() && status !in listOf("received", "processed", "shipped", "delivered", "cancelled", "returned")) fail("Invalid status")
            if (boyId.isNotEmpty() && s.s(Constant.ASSIGN_DELIVERY_BOY) != "1") fail("You are not allowed to assign a delivery boy")
            val boy = if (boyId.isEmpty()) null else byId("delivery_boys", boyId) ?: fail("Delivery boy not found")
            val chosen = ids.map { id -> items(order).find { it.s("id") == id && it.s("seller_id") == sid } ?: fail("Item $id is not in this order") }
            for (item in chosen) {
                if (boy != null) item.put("delivery_boy_id", boy.s("id")).put("delivery_boy_name", boy.s("name"))
                if (status.isNotEmpty()) {
                    item.put("active_status", status)
                    if (status == "cancelled") item.put("is_canceled", "1")
                    log(item, status, "Order $status")
                }
            }
            ok(JSONArray().put(view(order, sid)), "Order updated successfully")
        },
        Constant.GET_DELIVERY_BOYS to {
            val pin = opt(Constant.PINCODE_ID)
            page(rows("delivery_boys").filter { b -> b.s("status") == "1" && (pin.isEmpty() || pin in b.s("pincodes").split(",")) && hit(b, "name", "mobile") }, "delivery boys")
        },
        Constant.CREATE_SHIPROCKET_ORDER to {
            val sid = seller().s("id")
            val order = sellerOrders(sid).find { it.s("id") == req(Constant.ORDER_ID) } ?: fail("Order not found")
            val location = req(Constant.PICKUP_LOCATIONS)
            for (f in listOf(Constant.WEIGHT, Constant.HEIGHT, Constant.BREADTH, Constant.LENGTH)) if (num(req(f)) <= 0) fail("$f must be more than 0")
            req(Constant.SUB_TOTAL)
            val chosen = req(Constant.ORDER_ITEM_IDs).split(",").map { id -> items(order).find { it.s("id") == id && it.s("seller_id") == sid } ?: fail("Item $id is not in this order") }
            for (item in chosen) {
                if (item.s("shipping_method") != "standard") fail("Item ${item.s("id")} does not use standard shipping")
                if (item.s("shipment_id").isNotEmpty()) fail("A shipment already exists for item ${item.s("id")}")
                if (item.s("pickup_location") != location) fail("Item ${item.s("id")} is not picked up at $location")
            }
            val shipment = ((rows("orders").flatMap(::items).maxOfOrNull { it.s("shipment_id").toIntOrNull() ?: 5000 } ?: 5000) + 1).toString()
            for (item in chosen) {
                item.put("shipment_id", shipment).put("active_status", "processed")
                log(item, "processed", "Shipment $shipment created")
            }
            ok(JSONArray().put(view(order, sid)), "Shipment order created")
        },
        Constant.GENERATE_AWB to shipmentStep { item ->
            if (item.s("awb_code").isNotEmpty()) fail("AWB already generated")
            // pickup_status as the app reads it (OrderItemAdapter): "1" = AWB assigned, pickup not yet requested.
            item.put("awb_code", "AWB" + item.s("shipment_id")).put("pickup_status", "1").put("active_status", "ready to ship")
            "AWB generated"
        },
        Constant.SEND_PICKUP_REQUEST to shipmentStep { item ->
            if (item.s("awb_code").isEmpty()) fail("Generate the AWB first")
            if (item.s("pickup_status") != "1") fail("Pickup already requested")
            item.put("pickup_status", "0").put("active_status", "pickup scheduled")
            "Pickup requested"
        },
        Constant.CANCEL_ORDER to shipmentStep { item ->
            item.put("shipment_id", "").put("awb_code", "").put("pickup_status", "0").put("active_status", "")
            "Shipment cancelled"
        },
        Constant.TRACK_ORDER to {
            val found = rows("orders").flatMap(::items).filter {
                if (opt(Constant.ORDER_ITEM_ID).isNotEmpty()) it.s("id") == opt(Constant.ORDER_ITEM_ID)
                else it.s("shipment_id") == req(Constant.SHIPMENT_ID)
            }
            if (found.isEmpty()) fail("No tracking details found")
            JSONObject().put("error", false).put("message", "Tracking details retrieved").put("activities", found.first().getJSONArray("activities"))
        },
        Constant.GET_PRODUCTS to {
            val sid = seller().s("id")
            var list = rows("products").filter { pr ->
                pr.s("seller_id") == sid && hit(pr, "name") &&
                    (opt(Constant.CATEGORY_ID) in listOf("", "0") || pr.s("category_id") == opt(Constant.CATEGORY_ID)) &&
                    when (opt(Constant.FILTER)) { Constant.SOLD_OUT -> variants(pr).any(::soldOut); Constant.LOW_STOCK -> variants(pr).any(::lowStock); else -> true }
            }
            val price = { pr: JSONObject -> num(variants(pr).firstOrNull()?.s("price").orEmpty()) }
            list = when (opt(Constant.SORT)) {
                Constant.OLD -> list.sortedBy { it.s("date_added") }
                Constant.HIGH -> list.sortedByDescending(price)
                Constant.LOW -> list.sortedBy(price)
                else -> list.sortedByDescending { it.s("date_added") }
            }
            page(list.map(::productOut), "products")
        },
        Constant.ADD_PRODUCTS to { saveProduct(false) },
        Constant.UPDATE_PRODUCTS to { saveProduct(true) },
        Constant.DELETE_VARIANT to {
            val sid = seller(Constant.ID).s("id")
            val id = req(Constant.VARIANT_ID)
            val pr = rows("products").find { pr -> pr.s("seller_id") == sid && variants(pr).any { it.s("id") == id } } ?: fail("Variant not found")
            if (variants(pr).size == 1) fail("A product must keep at least one variant")
            pr.put("variants", JSONArray(variants(pr).filter { it.s("id") != id }))
            ok(productOut(pr), "Variant deleted successfully")
        },
        Constant.DELETE_OTHER_IMAGES to {
            val pr = byId("products", req(Constant.PRODUCT_ID)) ?: fail("Product not found")
            removeImage(pr.getJSONArray("other_images"))
            ok(productOut(pr), "Image deleted successfully")
        },
        Constant.DELETE_VARIANT_IMAGES to {
            val v = rows("products").flatMap(::variants).find { it.s("id") == req(Constant.VARIANT_ID) } ?: fail("Variant not found")
            removeImage(v.getJSONArray("images"))
            ok(v, "Image deleted successfully")
        },
        Constant.GET_UNITS to { page(rows("units"), "units") },
        Constant.GET_PINCODES to { page(rows("pincodes").filter { hit(it, "pincode") }, "pincodes") },
        Constant.GET_CATEGORIES to { page(rows("categories").filter { hit(it, "name") }, "categories") },
        Constant.GET_SUB_CATEGORIES to {
            val cat = req(Constant.CATEGORY_ID)
            page(rows("subcategories").filter { it.s("category_id") == cat && hit(it, "name") }, "subcategories")
        },
        Constant.GET_TAXES to { page(rows("taxes").filter { hit(it, "title") }, "taxes") },
        Constant.GET_SLUG to { page(locations(seller().s("id")).map { JSONObject().put(Constant.PICKUP_LOCATION, it.s(Constant.PICKUP_LOCATION)) }, "pickup locations") },
        Constant.GET_PICKUP_LOCATION to { page(locations(seller().s("id")), "pickup locations") },
        Constant.ADD_PICKUP_LOCATION to {
            val sid = seller().s("id")
            val name = req(Constant.PICKUP_LOCATION)
            if (name.length > 36) fail("The name should not be more than 36 characters")
            val slug = name.lowercase(Locale.getDefault()).replace(" ", "-").replace("_", "-") + "-" + sid
            if (locations(sid).any { it.s(Constant.PICKUP_LOCATION) == slug }) fail("This name is already taken")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(req(Constant.EMAIL))) fail("Invalid email")
            val loc = JSONObject().put("id", nextId(rows("pickup_locations"))).put(Constant.SELLER_ID, sid).put(Constant.PICKUP_LOCATION, slug)
            for (f in listOf(Constant.NAME, Constant.EMAIL, Constant.PHONE, Constant.ADDRESS, Constant.CITY, Constant.STATE, Constant.COUNTRY, Constant.PIN_CODE)) loc.put(f, req(f))
            for (f in listOf(Constant.ADDRESS2, Constant.LATITUDE, Constant.LONGITUDE)) loc.put(f, opt(f))
            loc.put("verified", "0")
            db.getJSONArray("pickup_locations").put(loc)
            ok(loc, "Pickup location added successfully")
        },
        Constant.GET_REQUESTS to {
            val sid = seller().s("id")
            page(rows("wallet_requests").filter { it.s("seller_id") == sid }.sortedByDescending { it.s("date_created") }, "requests")
        },
    )

    /** generate_awb, send_pickup_request, cancle_order: one step on every item of the seller's shipment; answers [order]. */
    private fun shipmentStep(step: (JSONObject) -> String): () -> JSONObject = {
        val sid = seller().s("id")
        val shipment = req(Constant.SHIPMENT_ID)
        val found = sellerItems(sid).filter { it.second.s("shipment_id") == shipment }.ifEmpty { fail("Shipment not found") }
        var message = ""
        for ((_, item) in found) {
            message = step(item)
            log(item, item.s("active_status"), "$message for shipment $shipment")
        }
        ok(JSONArray().put(view(found.first().first, sid)), message)
    }

    private fun locations(sid: String) = rows("pickup_locations").filter { it.s(Constant.SELLER_ID) == sid }
        .sortedByDescending { it.s("id").toInt() }

    private fun removeImage(images: JSONArray) {
        val index = req(Constant.IMAGE).toIntOrNull()
        if (index == null || index !in 0 until images.length()) fail("Image not found")
        images.remove(index)
    }

    /** add_products / update_products: comma-joined lists, one value per variant; uploaded files become image URLs. */
    private fun saveProduct(update: Boolean): JSONObject {
        val sid = seller().s("id")
        val pr = if (update) {
            byId("products", req(Constant.ID))?.takeIf { it.s("seller_id") == sid } ?: fail("Product not found")
        } else {
            if (files.none { it.first == Constant.IMAGE }) fail("image is required")
            JSONObject().put("id", nextId(rows("products"))).put("seller_id", sid).put("is_approved", "0")
                .put("date_added", now()).put("variants", JSONArray())
        }
        if (byId("categories", opt(Constant.CATEGORY_ID)) == null) fail("Select a category")
        val standard = opt(Constant.SHIPPING_TYPE) == "standard"
        pr.put(Constant.NAME, req(Constant.NAME)).put(Constant.DESCRIPTION, req(Constant.DESCRIPTION))
            .put(Constant.CATEGORY_ID, opt(Constant.CATEGORY_ID)).put(Constant.SUB_CATEGORY_ID, opt(Constant.SUB_CATEGORY_ID).ifEmpty { "0" })
            .put(Constant.TYPE, req(Constant.TYPE)).put("standard_shipping", if (standard) "1" else "0")
            .put(Constant.PICKUP_LOCATION, if (standard) req(Constant.PICKUP_LOCATION) else "")
            .put(Constant.DELIVERY_PLACES, if (standard) "" else req(Constant.DELIVERY_PLACES))
            .put(Constant.PINCODES, if (standard) "" else opt(Constant.PINCODES))
        for (f in listOf(Constant.TAX_ID, Constant.MANUFACTURER, Constant.MADE_IN, Constant.INDICATOR, Constant.RETURN_STATUS,
                Constant.RETURN_DAYS, Constant.CANCELABLE_STATUS, Constant.TILL_STATUS)) if (params.containsKey(f)) pr.put(f, opt(f))
        files.lastOrNull { it.first == Constant.IMAGE }?.let { pr.put(Constant.IMAGE, url(it.second)) }
        val cols = listOf(Constant.MEASUREMENT, Constant.MEASUREMENT_UNIT_ID, Constant.PRICE, Constant.DISCOUNTED_PRICE, Constant.SERVE_FOR,
            Constant.STOCK, Constant.STOCK_UNIT_ID, Constant.WEIGHT, Constant.LENGTH, Constant.BREADTH, Constant.HEIGHT).associateWith { opt(it).split(",") }
        val count = req(Constant.MEASUREMENT).split(",").size
        for (c in listOf(Constant.MEASUREMENT_UNIT_ID, Constant.PRICE)) if (req(c).split(",").size != count) fail("$c needs one value per variant")
        val ids = opt(Constant.PRODUCT_VARIANT_ID).split(",")
        val old = variants(pr)
        var next = nextId(rows("products").flatMap(::variants)).toInt()
        val saved = (0 until count).map { i ->
            val v = old.find { update && it.s("id") == ids.getOrNull(i) } ?: JSONObject().put("id", (next++).toString()).put("images", JSONArray())
            if (cols.getValue(Constant.PRICE)[i].isBlank()) fail("price is required for every variant")
            cols.forEach { (c, values) -> if (params.containsKey(c)) v.put(c, values.getOrElse(i) { values[0] }.trim()) }
            files.filter { it.first == "images[$i][]" }.forEach { v.getJSONArray("images").put(url(it.second)) }
            v
        }
        pr.put("variants", JSONArray(saved + old.filter { it !in saved }))
        fillProduct(pr)
        files.filter { it.first == Constant.OTHER_IMAGES }.forEach { pr.getJSONArray("other_images").put(url(it.second)) }
        if (!update) db.getJSONArray("products").put(pr)
        return ok(productOut(pr), if (update) "Product updated successfully" else "Product added successfully")
    }
}
