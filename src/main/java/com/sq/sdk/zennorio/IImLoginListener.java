package com.sq.sdk.zennorio;

public interface IImLoginListener {
}
