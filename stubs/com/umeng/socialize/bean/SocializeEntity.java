// Stand-in for Umeng social's SocializeEntity: the shared item a finished share reports; the stand-in
// keeps nothing about it (the real library is not served by any registry).
package com.umeng.socialize.bean;

/**
 * Empty, unlike Umeng's entity.
 */
public class SocializeEntity {
}
