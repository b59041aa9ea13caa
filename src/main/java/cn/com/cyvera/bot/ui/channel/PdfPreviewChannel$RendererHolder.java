package cn.com.cyvera.bot.ui.channel;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

public final class PdfPreviewChannel$RendererHolder implements AutoCloseable {
   public final ParcelFileDescriptor descriptor;
   public final PdfRenderer renderer;

   public PdfPreviewChannel$RendererHolder(ParcelFileDescriptor descriptor, PdfRenderer renderer) {
      this.descriptor = descriptor;
      this.renderer = renderer;
   }

   /**
    * The renderer is closed before the descriptor it reads from. Each close is guarded on its own,
    * so a failure in the first still lets the second run.
    */
   public final void close() {
      try {
         this.renderer.close();
      } catch (Throwable ignored) {
      }

      try {
         this.descriptor.close();
      } catch (Throwable ignored) {
      }

   }
}
