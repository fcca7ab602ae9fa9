/*
 * Loads the SDK's native libraries and registers JNI classes. loadLibraries has two routes.
 * Without a usable directory, it extracts ABI assets through VFS and loads libraries by base name,
 * and any failure switches to a fallback that copies everything into the app's private lib
 * directory. With a directory, it loads each library there by full file name. Whether the device
 * supports the RTSA SDK selects between two library lists. A lazily created KeyStore and Cipher
 * come from native code through a holder class.
 */
package com.cylara.acsdk.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.huawei.rtsa.IHRTSAEngine;
import com.huawei.rtsa.RTSABase;
import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.vfs.VFS;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Log2;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;

public final class JniNative {
		/**
		 * The first call to either getter initializes CryptoHolder, which builds both the key
		 * store and the cipher together.
		 */
		public static Cipher getCipher() {
				return CryptoHolder.cipher;
		}
		
		public static KeyStore getKeyStore() {
				return CryptoHolder.keyStore;
		}
		
		private static native KeyStore wssKeyStore(String path);
		
		private static native Cipher nativeCipher();
		private static native void nativeClassInit();
		public static native void nativeInit(String dir, String token);
		public static native void nativeDeinit();
		public static native void nativeRelease();
		
		/**
		 * Must follow loadLibraries, since calling a native method before its library is loaded
		 * throws UnsatisfiedLinkError.
		 */
		public static void initClasses() {
				nativeClassInit();
				AcsPlayer.initClasses();
				JniCodec.nativeClassInit();
				EglRender.nativeClassInit();
				RTSABase.initNativeLibs();
		}
		// 首次访问时才初始化
		private static class CryptoHolder {
				/**
				 * The JVM runs these initializers on first access to CryptoHolder, reading
				 * AcsConfig.getWssPath at that moment; if either initializer throws, this access
				 * fails with ExceptionInInitializerError and later accesses with
				 * NoClassDefFoundError.
				 */
				static final KeyStore keyStore = wssKeyStore(AcsConfig.getWssPath());
				static final Cipher cipher = nativeCipher();
		}
		
		/**
		 * Asset paths under the ABI folder. The longer list is used when IHRTSAEngine.isSdkSupported() returns
		 * true.
		 */
		private static String[] getLibraryPaths() {
				// Each entry is prefixed with the device ABI, e.g. "arm64-v8a/libyuv.so".
				if (IHRTSAEngine.isSdkSupported()) {
						final String[] libs = {
								Build.CPU_ABI + "/libyuv.so", 
								Build.CPU_ABI + "/libopenssl.so", 
								Build.CPU_ABI + "/libopus.so",
								Build.CPU_ABI + "/libunitrans.so",
								Build.CPU_ABI + "/librtsaControl.so",
								Build.CPU_ABI + "/librtsap2p.so"
						};
						return libs;
				} else {
						final String[] libs = {
								Build.CPU_ABI + "/libyuv.so",
								Build.CPU_ABI + "/libopenssl.so",
								Build.CPU_ABI + "/libopus.so"
						};
						return libs;
				}
		}
		
		private static String[] getLibraryNames() {
				if (IHRTSAEngine.isSdkSupported()) {
						// Full file names handed to System.load in this order; the supported list
						// adds libunitrans and librtsaControl, and both lists include librtsap2p.
						final String[] libs = {
								"libyuv.so", "libopenssl.so", "libboundscheck.so", "libopus.so", 
								"libunitrans.so", "librtsaControl.so", "librtsap2p.so", 
								"libacsdk-framework.so", "libacsdk-consumer.so", 
								"libacsdk-shared.so", "libacsplayer.so"
						};
						return libs;
				} else {
						final String[] libs = {
								"libyuv.so", "libopenssl.so", "libboundscheck.so", "libopus.so", 
								"librtsap2p.so", "libacsdk-framework.so", 
								"libacsdk-consumer.so", "libacsdk-shared.so", 
								"libacsplayer.so"
						};
						return libs;
				}
		}
		
		private static String[] getLibraryBaseNames() {
				// Base names without the "lib" prefix and ".so" suffix, as System.loadLibrary
				// expects, e.g. "acsplayer" resolves to libacsplayer.so.
				final String[] libs = {
						"boundscheck", "acsdk-framework",
						"acsdk-consumer", "acsdk-shared", "acsplayer"
				};
				return libs;
		}
		/**
		 * 加载本地库：dir 存在时从该目录加载，否则按库名加载
		 */
		public static void loadLibraries(Context ctx, File dir) {
				Log2.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + ", " + Build.VERSION.SDK_INT);
				// Loaded before either branch uses VFS.
				System.loadLibrary("vfs");
				// A null or missing directory takes the asset route.
				if (dir == null || !dir.exists()) {
						try {
								VFS.loadLibsForAbi(ctx, getLibraryPaths(), false);
								if (!IHRTSAEngine.isSdkSupported())
										FileUtils.loadLibraryFromAssets(ctx, Build.CPU_ABI + "/librtsap2p.so");
								for (String lib : getLibraryBaseNames()) {
										System.loadLibrary(lib);
								}
						} catch (Throwable ignored) {
								Log2.error("JniNative", ignored.toString());
								ignored.printStackTrace();
								loadLibrariesFallback(ctx);
						}
						return;
				}
				
				// This route has no catch, so any load failure propagates to the caller.
				VFS.loadLibsFromDir(ctx, getLibraryPaths(), dir, false);
				if (!IHRTSAEngine.isSdkSupported())
						FileUtils.copyAssetsFile(ctx, Build.CPU_ABI + "/librtsap2p.so", dir.getPath());
				// The native library directory is redirected to dir before any library there is
				// loaded.
				DeviceHelper.replaceNativeLibraryDir(ctx, dir);
				for (String lib : getLibraryNames()) {
						System.load(new File(dir, lib).getPath());
				}
		}
		
		/**
		 * 备用加载方式：复制到应用私有 lib 目录后逐个加载
		 */
		@SuppressWarnings("deprecation")
		private static void loadLibrariesFallback(Context ctx) {
				// getDir creates the private directory if it does not exist yet.
				File dir = ctx.getDir("lib", Context.MODE_PRIVATE);
				
				VFS.extractAndInitForAbi(ctx, getLibraryPaths(), dir, false);
				if (!IHRTSAEngine.isSdkSupported())
						FileUtils.copyAssetsFile(ctx, Build.CPU_ABI + "/librtsap2p.so", dir.getPath());
				DeviceHelper.replaceNativeLibraryDir(ctx, dir);
				
				ApplicationInfo info = ctx.getApplicationInfo();
				File cpulib = new File(info.nativeLibraryDir);
				// Copies every file from the app's installed native library directory into dir, so
				// the System.load calls below find them next to the extracted ones.
				for (String entry : cpulib.list()) {
						FileUtils.copyFile(new File(cpulib, entry), dir);
				}
				for (String lib : getLibraryNames()) {
						System.load(new File(dir, lib).getPath());
				}
		}
}
