package com.ixdeto.agent;

/**
 * 方法参数
 */
public class MethodEventParameter {
}
