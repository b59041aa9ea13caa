/*
 * Empty abstract holder class with no members.
 */
package cn.com.cyvera.baselib.llm;

public abstract class ModelProviderSecretStoreKt {
}
