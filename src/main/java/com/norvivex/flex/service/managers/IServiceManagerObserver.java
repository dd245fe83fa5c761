package com.norvivex.flex.service.managers;

/*
Объект класса, желающий использовать методы интерфейса из менеджера. Получить подходящий класс реализации менеджера может с помощью
IServiceManagerObserver observer = ServiceManagers.get(T.class)
 */
public interface IServiceManagerObserver {
}
