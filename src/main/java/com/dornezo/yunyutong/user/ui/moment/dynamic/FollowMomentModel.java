/*
 * Declares an empty model class with no fields or methods.
 */
package com.dornezo.yunyutong.user.ui.moment.dynamic;

public class FollowMomentModel {
}
