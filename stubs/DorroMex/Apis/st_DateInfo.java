/* Stands in for the camera maker's SDK (package DorroMex), written from the app's calls: the date
 * type that ClientCallBack.playbackStreamBitmapCallBack names. The app reads none of its members. */
package DorroMex.Apis;

public class st_DateInfo {
}
