/*
 * Runs one of two pet-overlay actions, selected by classId: 0 loads the draggable ball, any other
 * value tears the overlay down. Both paths record the outcome under pet_overlay_visible in the
 * OmnibotSettings preferences and then answer the Flutter result wrapper once. An exception in
 * either path is logged and answered as an error instead of success, so the wrapper always gets
 * exactly one reply.
 */
package cn.com.cyvera.bot.ui.channel;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.cyvera.baselib.util.OmniLog;
import cn.com.cyvera.uikit.loader.cat.DraggableBallInstance;
import cn.com.cyvera.uikit.loader.cat.DraggableBallLoader;
import cn.com.cyvera.uikit.loader.cat.PetSpriteView;

import com.mr.flutter.plugin.filepicker.MethodResultWrapper;

public final class OverlayChannel$$ExternalSyntheticLambda3 implements Runnable {
   public final /* synthetic */ int classId;
   public final Context appContext;
   public final OverlayChannel navContext;
   public final MethodResultWrapper wrapper;

   public /* synthetic */ OverlayChannel$$ExternalSyntheticLambda3(Context appContext, OverlayChannel navContext, MethodResultWrapper wrapper, int id) {
      this.classId = id;
      this.appContext = appContext;
      this.navContext = navContext;
      this.wrapper = wrapper;
   }

   public final void run() {
      switch (this.classId) {
         case 0:
            try {
               // The boolean from loadBall is both saved and returned, so Dart receives the same
               // value that was stored.
               boolean visible = DraggableBallInstance.loadBall();

               // 持久化显示状态到 SharedPreferences
               if (this.appContext != null) {
                  // Mode 0 is Context.MODE_PRIVATE.
                  SharedPreferences prefs = this.appContext.getSharedPreferences("OmnibotSettings", 0);
                  if (prefs != null) {
                     SharedPreferences.Editor editor = prefs.edit();
                     if (editor != null) {
                        SharedPreferences.Editor updated = editor.putBoolean("pet_overlay_visible", visible);
                        if (updated != null) {
                           // apply writes asynchronously, so the success reply below can reach
                           // Dart before the preference is on disk.
                           updated.apply();
                        }
                     }
                  }
               }

               this.wrapper.success(visible);
            } catch (Exception e) {
               OmniLog.e("OverlayChannel", "showPetOverlay failed: " + e.getMessage(), e);
               this.wrapper.error((String)null, "SHOW_PET_FAILED", e.getMessage());
            }
            break;
         default:
            try {
               // 移除悬浮窗并释放宠物精灵资源
               DraggableBallLoader overlay = DraggableBallInstance.overlay;
               if (overlay != null) {
                  // Collapse happens before the view is detached from the window manager.
                  overlay.collapseNotChangeState();
                  // removeView is tried only when attached, and any Throwable it raises is
                  // swallowed so the remaining cleanup and the preference write still run.
                  if (overlay.isAttachedToWindow) {
                     try {
                        overlay.windowManager.removeView(overlay.container);
                     } catch (Throwable ignored) {
                     }
                  }
                  // These flags are reset even if removal failed, so a later load starts from a
                  // detached, unhidden state with no pending completion action.
                  overlay.isAttachedToWindow = false;
                  overlay.hiddenForExternalActivity = false;
                  overlay.messageHiddenForExternalActivity = false;
                  overlay.completionAction = null;
                  PetSpriteView imageView = overlay.imageView;
                  // Stopping the animation and clearing the atlas and drawable leaves the view
                  // with no image to draw after teardown.
                  imageView.animationActive = false;
                  imageView.clearSpriteAtlas();
                  imageView.setImageDrawable(null);
               }
               // Cleared whether or not an overlay existed, so hiding with nothing shown still
               // succeeds.
               DraggableBallInstance.overlay = null;

               // 持久化隐藏状态到 SharedPreferences
               Context ctx = this.appContext;
               if (ctx != null) {
                  SharedPreferences prefs = ctx.getSharedPreferences("OmnibotSettings", 0);
                  if (prefs != null) {
                     SharedPreferences.Editor editor = prefs.edit();
                     if (editor != null) {
                        // Hidden is stored as false unconditionally, unlike the show path, which
                        // stores whatever loadBall returned.
                        SharedPreferences.Editor updated = editor.putBoolean("pet_overlay_visible", false);
                        if (updated != null) {
                           updated.apply();
                        }
                     }
                  }
               }

               // Replies true on success regardless of prior state, where the show path replies
               // with the loaded visibility.
               this.wrapper.success(Boolean.TRUE);
            } catch (Exception e) {
               OmniLog.e("OverlayChannel", "hidePetOverlay failed: " + e.getMessage(), e);
               this.wrapper.error((String)null, "HIDE_PET_FAILED", e.getMessage());
            }
      }

   }
}
