/*
 * Stand-in for the browser-helper library's extra command handler (obfuscated as i0.b_2), which no
 * reachable registry serves.
 */
package i0;

public class b_2 {
}
