// Stand-in for the Umeng social SDK's entity handed to client listeners; the app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
