/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package io.dcloud.uniplugin.entity;

public class EmptyEntity {
}
