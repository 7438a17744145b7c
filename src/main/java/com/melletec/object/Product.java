/*
 * Models a product and derives display values from its raw fields. Prices are cut to whole units.
 * Image URLs fall back from the main Image to imgUrl to the product url. Purchase and page links
 * are built through ContactConfig. tbId can be filled lazily from a hashKey that starts with "tb",
 * and getBuyUrl, getHashKey and getIsTaobao read it through getTbId so that fallback applies.
 * writeToParcel and the Parcel constructor must keep the same field order. sameProducts and
 * channel live only in memory and are not parcelled.
 */
package com.melletec.object;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.util.ContactConfig;
import com.melletec.util.DevicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Product implements Parcelable
{

    /**
     * Android finds this static CREATOR to rebuild instances; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>()
    {
        @Override
        public Product createFromParcel(Parcel in)
        {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size)
        {
            return new Product[size];
        }
    };

    /**
     * -1 marks an id that was never set; the no-arg constructor leaves it so.
     */
    private int id = -1;// 商品ID
    private String url = null; // 商品购买链接
    private String price = null; // 商品价格
    private Image mainImage = null; // 商品的大图和小图
    /**
     * Null means not set; getThumbImgs then builds a one-element list from mainImage.
     */
    private List<Image> thumbImgs = null; // 商品的缩略图
    private String title = null; // 商品的标题
    private String shelveTime = null; // 商品的上架时间
    private String preId = null;
    private int salesData = 0; // 销量
    private int shopRank = 0; // 淘宝累计销售信誉
    private String seller = null; // 店
    private String location = null; // 地址
    private int commentCount = 0; // 评论数
    private boolean isTmall = false; // 是否为天猫产品
    private String groupId = null; // 商品组id，该id不为空，则该商品有同款商品，不为空时可请求同款商品

    private String imgUrl = null; // 相似图用到的位置
    private String mlsId = null; // 相似图用到的位置
    private double faceScore = 0.0;
    private double score = 0.0;
    /**
     * May stay null; getTbId fills it from hashKey on first read.
     */
    private String tbId = null;  // 淘宝id
    /**
     * getPrice prefers this over price only when it parses to a value above 1.
     */
    private String specialPrice = null;  // 真实价格
    private String pageUrl = null;
    private String hashKey = null;
    private long creationTime = 0;
    /**
     * Set by useBackupSmallUrl; makes getSmallImgUrl return mainImage's url, which that call
     * replaced with the thumb URL.
     */
    private boolean bUseBackupSmallUrl = false;
    private boolean productIsNew = false;
    private String showTime = null;
    /**
     * Set only by the full constructor and the Parcel constructor; there is no setter.
     */
    private boolean valid = false;
    private String openId;

    /**
     * Leaves id at -1, numbers at 0 and flags false. pageUrl and valid have no setters, so on this
     * path they keep their defaults.
     */
    public Product()
    {
    }

    public boolean isProductIsNew() {
		return productIsNew;
	}

	public boolean isValid() {
		// Logs valid, url and productIsNew under the tag "valid" on every call.
		Log.i("valid", valid+"---"+url+"---"+productIsNew);
		return valid;
	}

	public void setProductIsNew(boolean productIsNew) {
		this.productIsNew = productIsNew;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public long getCreationTime()
    {
        return creationTime;
    }

    public String getPrice()
    {
        // Uses specialPrice when it is non-empty and above 1, otherwise price, then strips
        // decimals via price2int. Specials "0.5" with price "39.90" give "39"; special "25.8"
        // gives "25". A non-numeric specialPrice makes parseDouble throw NumberFormatException to
        // the caller. With a low special and a null price, defaultString turns it into "" and ""
        // is returned.
        if (specialPrice != null && !specialPrice.equals("")) {
            if (Double.parseDouble(specialPrice) > 1) {
                return price2int(specialPrice);
            } else {
                return price2int(StringUtils.defaultString(price));
            }
        } else if (price != null && !price.equals("")) {
            return price2int(price);
        } else {
            return "";
        }
    }

    /**
     * 收藏时需要的价格字符
     * 
     * @return
     */
    public Double getPriceNum()
    {
        try
        {
            // Any parse failure, including the empty string from getPrice, yields 0.0. Price
            // "39.90" gives 39.0, since the decimals were already dropped.
            return Double.parseDouble(getPrice());
        } catch (Exception e)
        {
        }
        return 0.0;
    }

    /**
     * 去掉价格小数点后面的内容
     * 
     * @param price
     * @return
     */
    private String price2int(String price)
    {
        // Keeps only the text before the first dot: "12.5.3" becomes "12" and ".99" becomes "". A
        // string with no dot is returned unchanged.
        if (price.indexOf(".") != -1)
        {
            String n_price = "";
            if (price != null && !price.equals(""))
            {
                n_price = price.substring(0, price.indexOf(".")); // 去掉价格小数点后面的内容
            } else
            {
                n_price = "";
            }
            price = n_price;
        }
        return price;
    }

    public int getMainImageId()
    {
        // -1 signals that there is no main image.
        return mainImage == null ? -1 : mainImage.getId();
    }

    public String getMainImageUrl()
    {
        // Returns an empty string rather than null when there is no main image.
        return mainImage == null ? "" : mainImage.getUrl();
    }

    /**
     * 商品的购买地址链接
     */
    public String getBuyUrl()
    {
        String buyUrl;
        // Goes through getTbId rather than the field so that an id derived from hashKey counts.
        // Without any id, the raw url is passed to ContactConfig instead.
        if (getTbId() != null)
        {
            buyUrl = ContactConfig.getBuyUrlByTBid(getTbId());
        } else
        {
            buyUrl = ContactConfig.getBuyUrlByURL(getUrl());
        }
        
        return buyUrl;
    }

    /**
     * 商品内页链接
     */
    public String getPageUrl(Context mContext)
    {
        String host = "";
        
        // host stays empty when pageUrl already starts with "http". A null or relative pageUrl
        // gets ContactConfig's host name passed to the builder.
        if (!StringUtils.startsWith(pageUrl, "http"))
        {
            host = ContactConfig.getHostName();
        }
        
        String title_encode = "";
        
        try
        {
            // A null title becomes "" before encoding; if encoding fails, title_encode stays
            // empty.
            title_encode = URLEncoder.encode(StringUtils.defaultString(title), "UTF8");
        } catch (UnsupportedEncodingException e)
        {
        }
       
        // The IMEI only selects the builder: null uses the plain variant, anything else uses the
        // variant that takes the Context.
        String imei = DevicesUtil.getDevicesIMEI(mContext);
        if(imei == null)
            return ContactConfig.getPageUrl(host, pageUrl, title_encode);
        else
            return ContactConfig.getPageUrlIEMI(host, pageUrl, title_encode, mContext);
       
    }

    public String getTbId()
    {
        // Lazy fill: when tbId is null and hashKey starts with "tb", every "tb" in hashKey is
        // removed and the result cached, so "tb123" gives "123". Later calls return the cached
        // value even if hashKey changes.
        if (tbId == null)
        {
            if (hashKey != null && hashKey.startsWith("tb"))
            {
                tbId = hashKey.replace("tb", "");
                return tbId;
            }
        }
        return tbId;
    }

    public double getFaceScore()
    {
        return this.faceScore;

    }

    public double getScore()
    {
        return this.score;

    }

    public String getMlsId()
    {
        return this.mlsId;
    }

    public String getImgUrl()
    {
        String imgUrl;
        // Fallback order is main image url, then imgUrl, then the product url. Empty strings count
        // as missing at the first two steps, but the last step may return null.
        if ((mainImage != null) && StringUtils.isNotEmpty(mainImage.getUrl()))
        {
            imgUrl = mainImage.getUrl();
        } else if (StringUtils.isNotEmpty(this.imgUrl))
        {
            imgUrl = this.imgUrl;
        } else
        {
            imgUrl = this.url;
        }

        return imgUrl;
    }

    public String getSmallImgUrl()
    {
        String imgUrl;
        // The backup flag is checked first and returns mainImage's url, which useBackupSmallUrl
        // set to the thumb URL. Otherwise it tries the small URL, then imgUrl, then url.
        if (bUseBackupSmallUrl)
        {
            imgUrl = mainImage.getUrl();
        } else if ((mainImage != null) && StringUtils.isNotEmpty(mainImage.getSmallUrl()))
        {
            imgUrl = mainImage.getSmallUrl();
        } else if (StringUtils.isNotEmpty(this.imgUrl))
        {
            imgUrl = this.imgUrl;
        } else
        {
            imgUrl = this.url;
        }

        return imgUrl;
    }

    public String getBigImgUrl()
    {
        String imgUrl;

        // Unlike the other image getters this has no fallback; it returns null when the main image
        // has no big URL.
        if ((mainImage != null) && StringUtils.isNotEmpty(mainImage.getBigUrl()))
        {
            imgUrl = mainImage.getBigUrl();
        } else
        {
            imgUrl = null;
        }
        return imgUrl;
    }

    /**
     * Does nothing without a main image. Otherwise it overwrites mainImage's url with its thumb
     * URL, which also changes getImgUrl, and sets the flag that getSmallImgUrl reads.
     */
    public void useBackupSmallUrl()
    {
        if (mainImage == null)
            return;

        mainImage.setUrl(mainImage.getThumbUrl());
        bUseBackupSmallUrl = true;
    }

    /**
     * Same url swap as useBackupSmallUrl but leaves the flag unset, so getSmallImgUrl still
     * prefers the small URL.
     */
    public void useBackupImgUrl()
    {
        if (mainImage == null)
            return;

        mainImage.setUrl(mainImage.getThumbUrl());
    }

    public String getGroupId()
    {
        return this.groupId;
    }

    public boolean getIsTmall()
    {
        return this.isTmall;
    }

    public boolean getIsJD()
    {
        // Plain substring test on url; false when url is null.
        return this.url != null ? this.url.contains("jd.com") : false;
    }

    public int getCommentCount()
    {
        return this.commentCount;
    }

    public int getSalesData()
    {
        return this.salesData;
    }

    public int getShopRank()
    {
        return this.shopRank;
    }

    public String getSeller()
    {
        return this.seller;
    }

    public String getLocation()
    {
        return this.location;
    }

    public String getPreId()
    {
        return preId;
    }

    public int getId()
    {
        return this.id;
    }

    public String getUrl()
    {
        return this.url;
    }

    public String getHashKey()
    {
        // Without a stored hashKey, builds one by prefixing "tb" to getTbId().
        return hashKey != null ? hashKey : "tb" + getTbId();
    }

    public String getOpenId()
    {
        return this.openId;
    }

    public String getTaobaoUrl()
    {
        // A mobile item link is built only when two conditions hold: url has no whitespace and
        // ends in jpg, png, gif or bmp (any case), and tbId is set. The host is chosen by isTmall;
        // otherwise url is returned as is. The field tbId is read directly, so an id only
        // derivable from hashKey is not used here.
        if (this.url != null && this.url.matches("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)"))
        {
            if (tbId != null)
            {
                return isTmall ? "http://m.tmall.com/i" + tbId + ".htm" : "http://m.taobao.com/i" + tbId + ".htm";
            }

        }
        return this.url;

    }

    public String getTitle()
    {
        return this.title;
    }

    public String getShelveTime()
    {
        return this.shelveTime;
    }

    public Image getMainImage()
    {
        return this.mainImage;
    }

    public void setCreationTime(long creationTime)
    {
        this.creationTime = creationTime;
    }

    public List<Image> getThumbImgs()
    {
        // Lazily creates and keeps a one-element list holding mainImage, so later calls return
        // that same list until setThumbImgs replaces it.
        if (thumbImgs == null)
        {
            thumbImgs = new ArrayList<Image>(1);
            thumbImgs.add(mainImage);
        }
        return thumbImgs;
    }

    public void setThumbImgs(List<Image> thumbImgs)
    {
        this.thumbImgs = thumbImgs;
    }

    public void setId(int nId)
    {
        this.id = nId;
    }

    public void setUrl(String nUrl)
    {
        this.url = nUrl;
    }

    public void setPrice(String nPrice)
    {
        this.price = nPrice;
    }

    public void setImage(Image tImage)
    {
        this.mainImage = tImage;
    }

    public void setTitle(String nTitle)
    {
        this.title = nTitle;
    }

    public void setShelveTime(String nTime)
    {
        this.shelveTime = nTime;
    }

    public void setPreId(String nId)
    {
        this.preId = nId;
    }

    public void setSalesData(int data)
    {
        this.salesData = data;
    }

    public void setShopRank(int rank)
    {
        this.shopRank = rank;
    }

    public void setSeller(String seller)
    {
        this.seller = seller;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setCommentCount(int commentCount)
    {
        this.commentCount = commentCount;
    }

    public void setTmall(boolean isTmall)
    {
        this.isTmall = isTmall;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setImgUrl(String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    public void setMlsId(String mlsId)
    {
        this.mlsId = mlsId;
    }

    public void setFaceScore(double faceScore)
    {
        this.faceScore = faceScore;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public void setTbId(String tbId)
    {
        this.tbId = tbId;
    }

    public void setSpecialPrice(String specialPrice)
    {
        this.specialPrice = specialPrice;
    }

    public void sethashKey(String hashKey)
    {
        this.hashKey = hashKey;
    }

    public void setOpenId(String openId)
    {
        this.openId = openId;
    }

    /**
     * Assigns every parcelled field; sameProducts and channel are left null.
     */
    public Product(int nId, long creationTime, String nUrl, String nPageURL, String nTitle, String nShelveTime, String nPrice,
            Image mainImage, List<Image> thumbImgs, String nPreId, int salesData, int shopRank, String seller, String location,
            int commentCount, boolean isTmall, String groupId, String imgUrl, String mlsId, double faceScore, double score, String tbId,
            String specialPrice, String hashKey, String openId, boolean isNew, String showTime, boolean isValid)
    {

        this.valid = isValid;
        this.id = nId;

        this.creationTime = creationTime;
        this.url = nUrl;
        this.pageUrl = nPageURL;
        this.price = nPrice;
        this.title = nTitle;
        this.shelveTime = nShelveTime;
        this.mainImage = mainImage;
        this.thumbImgs = thumbImgs;
        this.preId = nPreId;

        this.salesData = salesData;
        this.shopRank = shopRank;
        this.seller = seller;
        this.location = location;
        this.commentCount = commentCount;
        this.groupId = groupId;
        this.isTmall = isTmall;

        this.imgUrl = imgUrl;
        this.mlsId = mlsId;
        this.faceScore = faceScore;
        this.score = score;
        this.tbId = tbId;
        this.specialPrice = specialPrice;
        this.hashKey = hashKey;

        this.openId = openId;
        this.productIsNew = isNew;
        this.showTime = showTime;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag)
    {
        // This write order is the read order in Product(Parcel), so adding or moving a field means
        // changing both. The booleans go through writeValue and are read back as Boolean objects
        // and unboxed. sameProducts and channel are not written.
        out.writeString(preId);
        out.writeInt(id);
        out.writeLong(creationTime);
        out.writeString(url);
        out.writeString(pageUrl);
        out.writeString(price);
        out.writeParcelable(mainImage, flag);
        out.writeList(thumbImgs);
        out.writeString(title);
        out.writeString(shelveTime);
        out.writeInt(salesData);
        out.writeInt(shopRank);
        out.writeString(seller);
        out.writeString(location);
        out.writeInt(commentCount);
        out.writeValue(isTmall);
        out.writeString(groupId);
        out.writeString(imgUrl);
        out.writeString(mlsId);
        out.writeDouble(faceScore);
        out.writeDouble(score);
        out.writeString(tbId);
        out.writeString(specialPrice);
        out.writeString(hashKey);
        out.writeString(openId);
        out.writeString(showTime);
        out.writeValue(productIsNew);
        out.writeValue(valid);
    }

    private Product(Parcel in)
    {
        preId = in.readString();
        id = in.readInt();
        creationTime = in.readLong();
        url = in.readString();
        pageUrl = in.readString();
        price = in.readString();
        // The Image class loader is passed so the nested Parcelable and the list elements can be
        // instantiated on read.
        mainImage = in.readParcelable(Image.class.getClassLoader());
        thumbImgs = in.readArrayList(Image.class.getClassLoader());
        title = in.readString();
        shelveTime = in.readString();
        salesData = in.readInt();
        shopRank = in.readInt();
        seller = in.readString();
        location = in.readString();
        commentCount = in.readInt();
        // The unboxing relies on writeToParcel having written a Boolean boxed from a primitive,
        // which is never null.
        isTmall = (Boolean) in.readValue(Boolean.class.getClassLoader());
        groupId = in.readString();
        imgUrl = in.readString();
        mlsId = in.readString();
        faceScore = in.readDouble();
        score = in.readDouble();
        tbId = in.readString();
        specialPrice = in.readString();
        hashKey = in.readString();
        openId = in.readString();
        showTime = in.readString();
        productIsNew = (Boolean) in.readValue(Boolean.class.getClassLoader());
        valid = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public boolean getIsTaobao()
    {
        // True when an id is available through getTbId or url contains either item path.
        return getTbId() != null || StringUtils.contains(this.url, "//item.taobao.com") || StringUtils.contains(this.url, "//item.tmall.com");
    }

    public int getShopRankResId()
    {
        // getIsJD is checked before getIsTmall. Then a rank from 1 to 20 maps to SHOP_RANK_ICONS
        // at index rank minus 1, so rank 5 uses index 4. Any other rank returns 0, which is not a
        // valid resource id.
        if (getIsJD())
        {
            return R.drawable.ic_tb_rank_jd;
        } else if (getIsTmall())
        {
            return R.drawable.ic_tb_rank_tmall;
        }
        // 排名限定为:大于0且小于等于20
        else if(shopRank >0 && shopRank <= 20)
        {
        	return TutusoConfig.SHOP_RANK_ICONS[shopRank - 1];
        }

        return 0;
    }

    /**
     * @return the sameProducts
     */
    public List<Product> getSameProducts()
    {
        return sameProducts;
    }

    /**
     * @param sameProducts
     *            the sameProducts to set
     */
    public void setSameProducts(List<Product> sameProducts)
    {
        this.sameProducts = sameProducts;
    }
    //相同商品  临时储存这些相同商品list
    private List<Product> sameProducts;

    public Channel getChannel()
    {
        return channel;
    }

	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	/**
	 * Not parcelled, so null after a Parcel round trip.
	 */
	private Channel channel;
	
	public String getOriginID() {
		// Returns groupId; there is no separate origin field.
		return groupId;
	}
}
