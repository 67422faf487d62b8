package com.mivorio.dev245803.app705674;

/**
 * Told about a SlideNotice by the screen that shows it.
 */
public interface NoticeCallback
{
}
