/*
 * Shrinks an image file in place in three steps. getImage reads only the bounds, picks a sample
 * size to fit a 480x800 box, and decodes a downsampled bitmap. compressImage then re-encodes it as
 * JPEG at falling quality until it is near 300 KB and decodes the result. saveBitmap finally
 * writes it over the same path as JPEG at quality 100. compress returns false when decoding gives
 * null or writing throws IOException.
 */
package com.elvator.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {

    /**
     * 质量压缩方法
     */
    public static boolean compress(String path) {
        Bitmap bitmap = getImage(path);
        if (bitmap == null) {
            return false;
        }
        try {
            // The bitmap is re-encoded at quality 100 here, so the saved file keeps the quality
            // loss but not the roughly 300 KB size of the in-memory buffer.
            saveBitmap(bitmap,path);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static  Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        //使用循环对图片就行压缩,当图片大小大于300kb时
        while (baos.toByteArray().length / 1024 > 300) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
            if (options<25){
                break;
            }
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 图片按照屏幕比例压缩方法
     */
    private static Bitmap getImage(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        // With inJustDecodeBounds set, this call fills in outWidth and outHeight without
        // allocating pixels.
        BitmapFactory.decodeFile(srcPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;
        float ww = 480f;
        int be = 1;//缩放倍数
        // Landscape 1920x1080 gives 1920/480 = 4, which decodes to about 480x270. Portrait
        // 1080x1920 gives 1920/800 = 2.4, truncated to 2, which decodes to about 540x960. Square
        // images match neither branch and keep a factor of 1.
        if (w > h && w > ww) {//如果宽度大的话根据宽度比例固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定比例缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片,注意此时已经把options.inJustDecodeBounds设回false了
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        if (bitmap == null) {
            return null;
        }
        return compressImage(bitmap);//压缩好比例大小后再进行质量压缩
    }

    private static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        try {
            FileOutputStream fileOutputStream=new FileOutputStream(file);
            try {
                // flush runs only when encoding reports success, but the finally block closes the
                // stream either way.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                    fileOutputStream.flush();

                }
            } finally {
                fileOutputStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
