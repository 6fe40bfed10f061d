/*
 * Holds one product variant. Every value is kept as text, each field starts as "" and the image
 * list starts empty, so a getter returns non-null for any field that was never set. Accessor names
 * follow the snake_case field names. Because the class is Serializable, each variant goes with its
 * Product whenever that Product is put into an intent.
 */
package com.evlezo.jotfot.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One variant of a product as the API sends it (Gson fills the fields by name). Fields the answer
 * lacks stay "" or empty.
 */
public class PriceVariation implements Serializable {
    /**
     * Prices, stock and sizes are strings here, so callers must parse them before doing
     * arithmetic; a field the answer lacks parses from "".
     */
    private String id = "";
    private String type = "";
    private String measurement = "";
    private String measurement_unit_id = "";
    private String measurement_unit_name = "";
    private String price = "";
    private String discounted_price = "";
    private String serve_for = "";
    private String stock = "";
    private String stock_unit_id = "";
    private String weight = "";
    private String height = "";
    private String length = "";
    private String breadth = "";
    /**
     * ArrayList is itself Serializable, so the image list does not stop the variant from being
     * serialized.
     */
    private ArrayList<String> images = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMeasurement() { return measurement; }
    public void setMeasurement(String measurement) { this.measurement = measurement; }
    public String getMeasurement_unit_id() { return measurement_unit_id; }
    public void setMeasurement_unit_id(String measurement_unit_id) { this.measurement_unit_id = measurement_unit_id; }
    public String getMeasurement_unit_name() { return measurement_unit_name; }
    public void setMeasurement_unit_name(String measurement_unit_name) { this.measurement_unit_name = measurement_unit_name; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getDiscounted_price() { return discounted_price; }
    public void setDiscounted_price(String discounted_price) { this.discounted_price = discounted_price; }
    public String getServe_for() { return serve_for; }
    public void setServe_for(String serve_for) { this.serve_for = serve_for; }
    public String getStock() { return stock; }
    public void setStock(String stock) { this.stock = stock; }
    public String getStock_unit_id() { return stock_unit_id; }
    public void setStock_unit_id(String stock_unit_id) { this.stock_unit_id = stock_unit_id; }
    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
    public String getLength() { return length; }
    public void setLength(String length) { this.length = length; }
    public String getBreadth() { return breadth; }
    public void setBreadth(String breadth) { this.breadth = breadth; }
    public ArrayList<String> getImages() { return images; }
    /**
     * Keeps the given list itself, not a copy, so later changes to that list also show up through
     * getImages.
     */
    public void setImages(ArrayList<String> images) { this.images = images; }
}
