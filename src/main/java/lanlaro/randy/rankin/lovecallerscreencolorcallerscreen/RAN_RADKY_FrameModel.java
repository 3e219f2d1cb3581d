/*
 * Plain holder for one grid item: the image URI string and a flag that the grid items carry.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

public class RAN_RADKY_FrameModel {

    public String FramePath;

    public Boolean IsAvailable;

    public RAN_RADKY_FrameModel(String framePath, Boolean isAvailable) {


        FramePath = framePath;

        IsAvailable = isAvailable;
    }

}
