/*
 * Thin GLES20 wrappers that create or delete one texture name through one-element arrays. They
 * need a current GL context.
 */
package com.cylara.acsdk.gles;

import android.opengl.GLES20;

public final class GlTextures {
    public static int generateTexture(){
        int[] GLTextures = new int[1];
        GLES20.glGenTextures(1, GLTextures, 0);
        return GLTextures[0];
    }

    public static void deleteTexture(int textureId){
        int tid[] = new int[1];
        tid[0] = textureId;
        GLES20.glDeleteTextures(1, tid, 0);
    }
}
