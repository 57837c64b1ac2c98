/*
 * Declares native image filters in a library that is loaded by absolute path when the class is
 * first used. It also holds effect id constants and display names. effectName has 16 entries,
 * matching Transform's ids 0 to 15, and kuangName has 9. Some constants share a value, so a value
 * alone doesn't identify one name.
 */
package com.sohu.t.api;

public class FiltersNative {
    static {
         // System.load needs an absolute path; if this file can't be loaded, initializing the
         // class fails with an UnsatisfiedLinkError and no native method can be called.
         System.load("/data/data/com.sohu.t.dante/lib/libSohuMBlog.so");         
    }
    
    /**
     * Returns a new array; Transform uses it directly as the output pixels, so it must hold
     * width*height values.
     */
    static public native int[] jniFilterOldPoster(int[] pixels, int[] mask,int width, int height);
    
    static public native int[] jniFilterCanvas(int[] pixels, int[] mask, int width, int height);
    
    static public native int[] jniFilterAutumnMemory(int[] pixels, int width, int height);
    
    static public native int[] jniFilterBlack(int[] pixels, int width, int height);
    
    static public native int[] jniFilterColor(int[] pixels, int[] mask, int width, int height);
    
    static public native int[] jniFilterDusk(int[] pixels, int width, int height);
    
    static public native int[] jniFilterKnollLight(int[] pixels, int width, int height);
    
    static public native int[] jniFilterLomo(int[] pixels, int[] mask, int width, int height);  
    
    static public native int[] jniFilterMemory(int[] pixels, int[] mask1, int[] mask2, int width, int height);  
    
    static public native int[] jniFilterTiltShift(int[] pixels, int width, int height);  
    
    static public native int[] jniFilterSixtys(int[] pixels, int width, int height);
    
    /**
     * A blank final, assigned in the static block at the end once effectName exists.
     */
    static public final int EFFECT_SIZE ;
//  先加原图:0
    static public final int DEFAULT = 0 ;
//    日系：1
    static public final int KNOLLLIGHT= 1;
//    经典：0
    static public final int JINGDIAN = 0;
    static public final int BANYUAN= 1;
//    油票：2
    static public final int YOUPIAO = 2;
//    清新：4
    static public final int FRESH = 4;
    static public final int XIANGKUANG = 3;
    static  public  final int AJFC = 2;    
    static  public final int LOMO=3;
    static  public final int YUANQUAN = 4;
    static  public final int  LEISI = 5;
    static  public final int LAOXIANGKUANG =6;
    static  public final int ELEGANT = 6;
    static  public final int CAOCONG =7;
    static  public final int BLACK_WHITE = 7;
    static  public final int TILTSHIFT=8;
    static  public final int SUNSHINE=9;
    static  public final int SHARPEN=5;
    static public final String[] effectName = {
        "原图"   ,"日系"  ,"负冲"    ,"LOMO" ,
        "清新"  ,"锐化"   ,"淡雅"    ,"黑白"  ,  
        "移轴"   , "阳光"   ,"70~80s" ,"老照片"    ,       
     "素描"   ,"漫画"   ,"牛皮纸"     ,"留色" 
    };
    
    
//    70、80s: 10
    static public final int _70_80 = 10;
//    老照片: 11
    static public final int OLDPOSTER = 11;
//    漫画: 13
    static public final int COMIC = 13;
//    素描: 12
    static public final int SKETCH =12;
//    留色: 15
     static  public final int DECOLORATION = 15;
//    牛皮纸: 14
    static public final int KRAFT = 14;
//    留黄: 16
     static  public final int DECOLORATION_Y = 16;
//    留绿: 17
    static  public final int DECOLORATION_G = 17;
//    留蓝: 18
    static public final int DECOLORATION_B = 18;
    
    
     
    /**
     * The trailing comment lists the index of each entry, 0 to 8.
     */
    static public final String[] kuangName = {//无框: 0 经典：1   半圆: 2 邮票: 3  相框: 4  圆圈: 5 
    //蕾丝:6 老相框:7 草丛:8
        "无框"   ,"经典"  ,"半圆"    ,"邮票",
        "相框"  ,"圆圈"   ,"蕾丝"    ,"老相框"  ,  
        "草丛"
    };
    
    /**
     * Static initializers run in source order, so effectName is already filled here; EFFECT_SIZE
     * is 16, leaving out ids 16 to 18.
     */
    static 
    {
        EFFECT_SIZE = effectName.length;
    }
}
