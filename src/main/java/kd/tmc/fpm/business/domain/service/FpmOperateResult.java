/*
 * Result of an operation that carries only a success flag and is built through the success and
 * error factories; the type parameter holds no value.
 */
package kd.tmc.fpm.business.domain.service;

/**
 * 操作结果
 */
public class FpmOperateResult<T> {
	private final boolean success;

	private FpmOperateResult(boolean success) {
		this.success = success;
	}

	public static <T> FpmOperateResult<T> success() {
		return new FpmOperateResult<>(true);
	}

	public static <T> FpmOperateResult<T> error() {
		return new FpmOperateResult<>(false);
	}

	public boolean isSuccess() {
		return success;
	}
}
