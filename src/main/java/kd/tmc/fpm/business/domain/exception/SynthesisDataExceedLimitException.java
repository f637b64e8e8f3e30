/*
 * Business exception for combined query data that exceeds the display limit; it carries the limit
 * value alongside the message.
 */
package kd.tmc.fpm.business.domain.exception;

import kd.bos.exception.KDBizException;

/**
 * 合并查询数据量超过页面展示上限
 */
public class SynthesisDataExceedLimitException extends KDBizException {
	private final Long limit;

	public SynthesisDataExceedLimitException(String message, Long limit) {
		super(message);
		this.limit = limit;
	}

	public Long getLimit() {
		return limit;
	}
}
