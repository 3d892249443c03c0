/*
 * Empty model type with no fields or methods.
 */
package com.galnotra.sdk.uni.inde.model;

public class LoginConfig {
}
