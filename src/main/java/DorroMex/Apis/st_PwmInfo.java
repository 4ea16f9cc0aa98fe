/*
 * Plain holder of PWM index, frequency and duty, all zero by default.
 */
package DorroMex.Apis;

public class st_PwmInfo {
	public int index = 0;
	public int frequency = 0;
	public int duty = 0;
}
