/*
 * Recognizes PNG, GIF, JPEG and bitmap data by their leading bytes and reads the pixel width and
 * height from each header. parse returns a new ImageInfo, which keeps 0 in type, width or height
 * where the format or size is not found. Null input returns null.
 */
package unnamed;

// 只分析出图片类型和尺寸
public final class ImageInfo {
    /**
     * Set by parse: 1 PNG, 2 GIF, 3 JPEG, 4 bitmap, 0 unrecognized.
     */
    public int type;
    public int width;
    public int height;

    // ------------------------------------------------------------

    public static ImageInfo parse(byte[] imageData) {
        if (imageData == null) {
            return null;
        }
        ImageInfo imageInfo = new ImageInfo();
        // 1.PNG
        if ((imageData[0] & 0xFF) == 0x89 && (imageData[1] & 0xFF) == 0x50
                && (imageData[2] & 0xFF) == 0x4E && (imageData[3] & 0xFF) == 0x47
                && (imageData[4] & 0xFF) == 0x0D && (imageData[5] & 0xFF) == 0x0A
                && (imageData[6] & 0xFF) == 0x1A && (imageData[7] & 0xFF) == 0x0A) {
            imageInfo.type = 1;
            int i = 0;
            int len = imageData.length;
            int index = -1;
            for (i = 0; i < len - 3; i++) {
                if (imageData[i] == 0x49 && imageData[i + 1] == 0x48 && imageData[i + 2] == 0x44
                        && imageData[i + 3] == 0x52) {
                    index = i + 3;
                    break;
                }
            }
            if (index > 0) {
                int j = 0;
                // IHDR之后为4字节宽、4字节高，取各自低2字节
                j = index + 3;
                // With "IHDR" at i, index is i+3, and j = i+6 reads the low two bytes of the width
                // at i+4..i+7; then j += 2 reaches i+10 for the low two bytes of the height.
                imageInfo.width = (imageData[j++] & 0xFF) << 8 | (imageData[j++] & 0xFF);
                j += 2;
                imageInfo.height = (imageData[j++] & 0xFF) << 8 | (imageData[j++] & 0xFF);
            }
        }
        // 2.GIF
        else if (imageData[0] == 0x47 && imageData[1] == 0x49 && imageData[2] == 0x46) {
            imageInfo.type = 2;
            // Little-endian 16-bit width at offset 6 and height at offset 8.
            imageInfo.width = (imageData[6] & 0xFF) | (imageData[7] & 0xFF) << 8;
            imageInfo.height = (imageData[8] & 0xFF) | (imageData[9] & 0xFF) << 8;
        }
        // 3.JPEG
        else if ((imageData[0] & 0xFF) == 0xFF && (imageData[1] & 0xFF) == 0xD8) {
            imageInfo.type = 3;
            // The size is read only when an APP0 marker follows the start marker. The first 0xFF
            // that is followed by a byte from 0xC0 to 0xCF is taken; past that byte, j skips the
            // 2-byte length and the precision byte, then reads the height and the width
            // big-endian.
            if ((imageData[2] & 0xFF) == 0xFF && (imageData[3] & 0xFF) == 0xE0) {
                int i = 0;
                int len = imageData.length;
                int index = -1;
                for (i = 0; i < len - 1; i++) {
                    if ((imageData[i] & 0xFF) == 0xFF && (imageData[i + 1] & 0xF0) == 0xC0) {
                        index = i + 1;
                        break;
                    }
                }
                if (index > 0) {
                    // 跳过段长度和精度，依次为高、宽
                    int j = index + 3;
                    j++;
                    imageInfo.height = (imageData[j++] & 0xFF) << 8 | (imageData[j++] & 0xFF);
                    imageInfo.width = (imageData[j++] & 0xFF) << 8 | (imageData[j++] & 0xFF);
                }
            }
        }
        // 4.Bitmap
        else if (imageData[0] == 0x42 && imageData[1] == 0x4D
                || imageData[0] == 0x42 && imageData[1] == 0x41
                || imageData[0] == 0x43 && imageData[1] == 0x49
                || imageData[0] == 0x43 && imageData[1] == 0x50
                || imageData[0] == 0x49 && imageData[1] == 0x43
                || imageData[0] == 0x50 && imageData[1] == 0x54) {
            imageInfo.type = 4;
            // Low 16 bits of the little-endian width at 18 and height at 22.
            imageInfo.width = (imageData[18] & 0xFF) | (imageData[19] & 0xFF) << 8;
            imageInfo.height = (imageData[22] & 0xFF) | (imageData[23] & 0xFF) << 8;
        }
        return imageInfo;
    }

    // ------------------------------------------------------------

}
