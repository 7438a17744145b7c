/*
 * Parses a JSON response string into one flat list of Product objects using Gson's streaming
 * JsonReader. readJsonContent opens a reader over the stored string. readSpecified then walks the
 * top-level object, appends the arrays found under the names from whichProductLists, and skips
 * every other member. Each array element goes through readProduct, which reads the known fields
 * into locals with defaults and uses readImage and extractImages for nested image objects.
 * whichProductLists, readProduct and readImage are protected, so a subclass can change which
 * arrays are read and how items are built.
 */
package com.melletec.util;

import com.google.gson.stream.JsonReader;
import com.readystatesoftware.notificationlog.Log;
import com.melletec.object.Image;
import com.melletec.object.Product;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

    private final static String TAG = null;
    /**
     * A new reader over jsonContent is assigned on each readJsonContent call.
     */
    protected JsonReader reader = null;
    protected String jsonContent = null;

    public JsonUtil(String jsonCnt) {
        this.jsonContent = jsonCnt;
    }

    /**
     * This returns an empty list when none of the listed names appear and null on IOException. An
     * IllegalStateException, for example when the top level is not an object, propagates to the
     * caller.
     */
    public List<Product> readJsonContent() throws IllegalStateException {
        List<Product> list = null;
        try {
            
            // Products added before an IOException are discarded, because the catch sets list to
            // null.
            list = new ArrayList<Product>();
            this.reader = new JsonReader(new StringReader(this.jsonContent));

            readSpecified(reader, this.whichProductLists(), list);


        }  catch (IOException e) {
            Log.e(TAG, "json parse" + e.getMessage() + " " + this.jsonContent);
            list = null;
        }
        return list;
    }
    /**
     * @param reader
     * @param whichProductList
     * @param Products
     * @throws IOException
     * @throws IllegalStateException
     */
    private void readSpecified(JsonReader reader,List<String> whichProductList, 
            List<Product> Products) 
                 throws IOException ,IllegalStateException{
        reader.beginObject();
        while (reader.hasNext()) {
            try {
                String name = reader.nextName();
                // Only the key matters here. For {"items":[a],"total":5,"favs":[b]}, the result is
                // [a, b] in document order and "total" is skipped.
                if (whichProductList.contains(name)) {
                    // If a listed name holds something other than an array, beginArray throws
                    // IllegalStateException; that is not an IOException, so it leaves
                    // readJsonContent.
                    Products.addAll(this.extractProducts(reader));
                } else {
                    reader.skipValue();
                }
            } catch (IOException e) {
                // An IOException inside one member is logged, and the loop goes on to the next
                // hasNext check.
                Log.e(TAG, "json readSpecified: " + e.getMessage() + " " + this.jsonContent);
            }
        }
        reader.endObject();
    }
    
    /**
     * Only contains() is called on this list, so the order of the names has no effect.
     */
    protected List<String> whichProductLists() {
        // "items" or "hots" or "favs"
        List<String> productList = new ArrayList<String>(2);
        productList.add("items");
        productList.add("hots");
        productList.add("favs");
        return productList;
    }

    private List<Product> extractProducts(JsonReader reader) throws IOException {
        List<Product> products = new ArrayList<Product>();
        // An empty array gives an empty list.
        reader.beginArray();
        while (reader.hasNext()) {
            products.add(this.readProduct(reader));
        }
        reader.endArray();
        return products;
    }
    
    private List<Image> extractImages(JsonReader reader) throws IOException {
        // _thumbImgs[]
        ArrayList<Image> images = new ArrayList<Image>();
        reader.beginArray();
        while (reader.hasNext()) {
            images.add(this.readImage(reader));
        }
        reader.endArray();
        return images;
    }
    protected Product readProduct(JsonReader reader) throws IOException {
        // {id, creationTime, url, pageUrl, title, shelveTime, price,isNew,
        // mainImage:{id,url,thumbUrl,smallUrl,bigUrl,largeUrl,smallerUrl},
        // _thumbImgs[{id,url,thumbUrl,smallUrl,bigUrl,largeUrl,smallerUrl}],
        // salesData, shopRank, seller, location, commentCount, isTmall,
        // prepareId, pageUrl, score, keyword, imgUrl, faceScore}
    	// add tbId SpecialPrice
    	int id = -1;
    	// Any field absent from the JSON keeps the default set here; for example id stays -1 and
    	// showTime stays "0".
    	long creTm = 0;
    	String prepareId = null;
    	String pageUrl = null;
    	String url = null;
    	String price = null;
    	String specialPrice = null;
    	String tbId = null;
    	String title = null;
    	String shelveTime = null;
    	Image mainImg = null;
    	int salesData = 0;
    	int shopRank = 0;
    	String seller = null;
    	String location = null;
    	String imgUrl = null;
    	int commentCount = 0;
    	boolean isTmall = false;
    	String mlsId = null;
    	String keyword = null;
    	double faceScore = 0;
    	double score_ = 0;
    	String hashkey = null;
    	String openId = null;
    	List<Image> imgList_ = null;
    	boolean Productnew = false;
    	String showTime = "0";
    	boolean valid = false;
        reader.beginObject();
        while (reader.hasNext()) {
            try {
            	String name = reader.nextName();
            	if (name.equals("id")) {
                    id = reader.nextInt();
                } else if (name.equals("creationTime")) {
                    creTm = reader.nextLong();
                } else if (name.equals("pageUrl")) {
                	pageUrl = reader.nextString();
                } else if (name.equals("url")) {
                	url = reader.nextString();
                } else if (name.equals("price")) {
                	price = reader.nextString();
                } else if (name.equals("mainImage")) {
                	mainImg = this.readImage(reader);
                } else if (name.equals("thumbImage")) {
                	// The "thumbImage" key is read as an array of image objects.
                	imgList_ = this.extractImages(reader);
                } else if (name.equals("title")) {
                	title = reader.nextString();
                } else if (name.equals("title")) {
                	title = reader.nextString();
                } 
                else if (name.equals("shelveTime")) {
                	shelveTime = reader.nextString();
                } else if (name.equals("keyword")) {
                	keyword = reader.nextString();
                } else if (name.equals("salesData")) {
                	salesData =  reader.nextInt();
                } else if (name.equals("shopRank")) {
                	shopRank = reader.nextInt();
                } else if (name.equals("commentCount")) {
                	commentCount =  reader.nextInt();
                } else if (name.equals("seller")) {
                	seller = reader.nextString();
                } else if (name.equals("location")) {
                	location = reader.nextString();
                } else if (name.equals("isTmall")) {
                	isTmall = reader.nextBoolean();
                } else if (name.equals("prepareId")) {
                	prepareId = reader.nextString();
                } else if (name.equals("imgUrl")) {
                	imgUrl = reader.nextString();
                } else if (name.equals("faceScore")) {
                	faceScore = reader.nextDouble();
                } else if (name.equals("score")) {
                	score_ = reader.nextDouble();
                } 
                else if (name.equals("tbId")) {
                	tbId = reader.nextString();
                } 
                else if (name.equals("specialPrice")) {
                  	specialPrice = reader.nextString();
                } 
                else if (name.equals("hashKey")) {
                	hashkey = reader.nextString();
                } 
                else if (name.equals("openId")) {
                	openId = reader.nextString();
                }
                else if (name.equals("new")) {
                	Productnew = reader.nextBoolean();
                }
                else if (name.equals("showTime")) {
                	showTime = reader.nextString();
                }
                else if (name.equals("valid")) {
                	valid = reader.nextBoolean();
                	android.util.Log.i("valid", valid+"");
                }
                else {
                    reader.skipValue();
                }
            } catch (Exception e) {
                // If reading a value throws, for example nextInt on "id": null, that value has not
                // been consumed yet, so skipValue skips it and the field keeps its default.
                reader.skipValue();
            } 
        }
        reader.endObject();
        // The arguments are positional and many neighbouring ones are Strings, so their order must
        // match Product's constructor exactly.
        Product m_pro = new Product(id, creTm, url, pageUrl, title,shelveTime, price, mainImg,
                imgList_, prepareId, salesData, shopRank, seller, location,
                commentCount, isTmall, keyword, imgUrl, mlsId,
                faceScore, score_,tbId,specialPrice,hashkey,openId,Productnew,showTime,valid);
        return m_pro;
    }
    /**
     * readImage has no catch for each member, unlike readProduct, so a wrongly typed field ends
     * this image with an exception that goes up to readProduct's handler. A missing id stays -1.
     */
    protected Image readImage(JsonReader reader) throws IOException {
        // id,url,thumbUrl,smallUrl,bigUrl,largeUrl,smallerUrl
    	int id = -1;
    	String url = null;
    	String smallUrl = null;
    	String thumbUrl = null;
    	String bigUrl = null;
    	String largeUrl = null;
    	String smallerUrl = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextInt();
            } else if (name.equals("url")) {
            	url = reader.nextString();
            } else if (name.equals("thumbUrl")) {
            	thumbUrl = reader.nextString();
            } else if (name.equals("smallUrl")) {
            	smallUrl = reader.nextString();
            } else if (name.equals("bigUrl")) {
            	bigUrl = reader.nextString();
            } else if (name.equals("largeUrl")) {
            	largeUrl = reader.nextString();
            } else if (name.equals("smallerUrl")) {
                smallerUrl = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new Image(id, url, thumbUrl, smallUrl, bigUrl, largeUrl,
                smallerUrl);
    }
}
