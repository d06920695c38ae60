/*
 * Enumerates ten view identifiers, from VIEW_COVER to VIEW_ORDER_FOOD.
 */
package cn.talvora.easyanywhere.module;

public enum WhichView
{
    VIEW_COVER, VIEW_DISCOUNT, VIEW_RECOMMEND, VIEW_QR_CODE, VIEW_USER_CENTER, VIEW_USAGE_RECORD, VIEW_MORE, VIEW_GAME, VIEW_SHOP, VIEW_ORDER_FOOD
}
