package com.sq.sdk.zennorio;

public interface IImJoinGroupListener {
}
