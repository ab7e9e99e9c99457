/*
 * Loads a native library, initialises a native model from assets and turns the flat float array it
 * returns for a bitmap into FaceResult objects. The constructor stores the native init code in
 * initStatus. detectFaces runs native detection only on large enough bitmaps, and FrameParser
 * groups the floats in fives. hasDetectedFace then reports whether any parsed face scored above
 * 0.5.
 */
package com.fentelin.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import detection.FaceResult;

public class ZKRJDfdModel {
    static {
        // Runs once when the class is initialised, so the library is loaded before any native
        // method is called.
        System.loadLibrary("zkrj_android_dfd_model");
    }

    public int initStatus;

    public ZKRJDfdModel(Context context, AssetManager mgr, String name) {
        this.initStatus = InitFromAssets(context, mgr, name);
    }

    public native int InitFromAssets(Context context, AssetManager mgr, String name);

    private native float[] DetectVideoFrame(Bitmap bitmap);

    class FrameParser {

        private List<FaceResult> results = new ArrayList<>();

        // Each detection is five floats: left, top, width, height, score.
        public List parseDetections(float[] detections) {

            List<FaceResult> results = new ArrayList<>();

            for (int i=0; i<detections.length; i++){

                // i lands on each fifth float, the score; with 10 floats, i=4 and i=9 build two
                // results, and a trailing group of fewer than five is ignored.
                if ((i+1)%5 == 0) {
                    FaceResult faceResult = new FaceResult();

                    Rect rect = new Rect();

                    try {
                        int left = (int) detections[i - 4];
                        int top = (int) detections[i - 3];
                        // Width and height are added to left and top, so 10,20,30,40 gives
                        // Rect(10,20,40,60).
                        int right = (int) detections[i - 2] + left;
                        int bottom = (int) detections[i - 1] + top;
                        rect.set(left, top, right, bottom);

                    } catch (Exception e) {
                        continue;
                    }
                    faceResult.rect = rect;

                    float score = detections[i];
                    // A score of exactly 0.5 still counts as real.
                    if (score > 0.5) {
                        faceResult.isReal = false;
                    } else {
                        faceResult.isReal = true;
                    }
                    faceResult.score = score;

                    results.add(faceResult);
                }
            }

            return results;
        }
    }
    private FrameParser detector = new FrameParser();

    public List detectFaces(Bitmap bitmap) {
        int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 640x280 bitmap has a shorter side of 280, so it returns an empty list without calling
        // native code.
        if (minSize < 300) {
            return new ArrayList();
        } else {
            float[] detections = DetectVideoFrame(bitmap);
            return detector.parseDetections(detections);
        }
    }

    public boolean hasDetectedFace(Bitmap bitmap) {
        List<FaceResult> results = detectFaces(bitmap);
        // Bitmaps under 300 pixels also reach this throw, since their list is empty.
        if (results.size() == 0) {
            throw new RuntimeException("No face detected!");
        }

        for( FaceResult result: results) {
            // Stops at the first result scored above 0.5.
            if (!result.isReal) {
                return true;
            }
        }
        return false;
    }
}
