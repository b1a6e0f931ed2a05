/*
 * Takes all of its link routing from UrlRouterActivity unchanged and adds no members of its own.
 */
package jp.co.ixnerex.cencplayerlib;

import app.link.UrlRouterActivity;

public class LaunchActivity extends UrlRouterActivity {
}
