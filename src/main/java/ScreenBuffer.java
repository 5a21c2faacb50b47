import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Image, either a blank mutable 240 by 400 image or one built from ARGB values, and
 * reads its pixels back into an int array.
 */
public final class ScreenBuffer {
   public Image image;

   public static ScreenBuffer createBlank() {
      return new ScreenBuffer(Image.createImage(240, 400));
   }

   public static ScreenBuffer fromRgb(int[] rgb, int width, int height, boolean processAlpha) {
      return new ScreenBuffer(Image.createRGBImage(rgb, width, height, processAlpha));
   }

   /**
    * Reads from the top-left corner into pixels starting at index 0, with scanLength as the stride
    * between rows.
    */
   public final void copyPixels(int[] pixels, int scanLength, int width, int height) {
      Image source = this.image;
      source.getRGB(pixels, 0, scanLength, 0, 0, width, height);
      return;
   }

   ScreenBuffer(Image image) {
      this.image = image;
   }

   public ScreenBuffer() {
   }
}
