/*
 * Hook that swaps an image file for the file actually uploaded, applied before its MIME type is
 * taken.
 */
package main;

import java.io.File;

public interface ImgAdapter {
   public  File DoAdapte(File file);
}
