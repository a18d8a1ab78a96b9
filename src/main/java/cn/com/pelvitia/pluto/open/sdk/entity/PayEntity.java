package cn.com.pelvitia.pluto.open.sdk.entity;

/**
 *  支付实体类
 */
public class PayEntity extends AbstractEntity {
    /**
     *  不用维护属性
     */
}
