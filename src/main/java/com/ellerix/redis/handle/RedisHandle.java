package com.ellerix.redis.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.SingletonMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 封装Redis缓存简单操作
 *
 */
public class RedisHandle {
    private static final Logger log = LoggerFactory.getLogger(RedisHandle.class);
    private RedisTemplate<Object, Object> redisTemplate;
    private StringRedisTemplate stringRedisTemplate;

    /**
     * redis获取普通对象；
     *
     * @param cacheKey     redis缓存key
     * @param clazz        返回对象类型
     * @param loadData     获取数据方法
     * @param millisecond  缓存时间(单位：毫秒)
     * @param <T>          泛型
     * @return 返回对象
     */
    public <T> T cacheObject(String cacheKey, Class<T> clazz, Supplier<T> loadData, long millisecond) {
        // Values round-trip through fastjson: written with toJSONString and read back with
        // parseObject into clazz.
        return cacheValue(cacheKey, value -> JSONObject.parseObject(value, clazz), loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis获取普通对象及嵌套对象（set、list等）；
     *
     * @param cacheKey      redis缓存key
     * @param typeReference JSON转换类型说明
     * @param loadData      获取数据方法
     * @param millisecond   缓存时间(单位：毫秒)
     * @param <T>           泛型
     * @return 返回对象
     */
    public <T> T cacheObject(String cacheKey, TypeReference<T> typeReference, Supplier<T> loadData, long millisecond) {
        return cacheValue(cacheKey, value -> JSONObject.parseObject(value, typeReference), loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis缓存list对象；
     *
     * @param cacheKey    redis缓存key
     * @param clazz       list内对象
     * @param loadData    获取数据方法
     * @param millisecond 缓存时间(单位：毫秒)
     * @param <T>         泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> List<T> cacheList(String cacheKey, Class<T> clazz, Supplier<List<T>> loadData, long millisecond) {
        List<T> list = cacheValue(cacheKey, value -> JSONArray.parseArray(value, clazz), loadData, JSON::toJSONString, millisecond);
        // A null from the cache or the loader becomes an empty list. A loaded empty list is still
        // cached as "[]", not as the null marker.
        if (list == null)
            return Collections.emptyList();
        return list;
    }

    /**
     * redis获取list对象；
     *
     * @param cacheKey      redis缓存key
     * @param typeReference JSON转换类型说明
     * @param loadData      获取数据方法
     * @param millisecond   缓存时间(单位：毫秒)
     * @param <T>           泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> List<T> cacheList(String cacheKey, TypeReference<List<T>> typeReference, Supplier<List<T>> loadData, long millisecond) {
        List<T> list = cacheValue(cacheKey, value -> JSONArray.parseObject(value, typeReference), loadData, JSON::toJSONString, millisecond);
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * redis获取String值；
     *
     * @param cacheKey       redis缓存key
     * @param stringToValue  String转换为值方法
     * @param loadData       获取数据方法
     * @param valueToString   转为String值方法
     * @param millisecond    缓存时间(单位：毫秒)
     * @param <T>            泛型
     * @return 返回对象
     */
    public <T> T cacheValue(String cacheKey, Function<String, T> stringToValue,
                            Supplier<T> loadData, Function<T, String> valueToString, long millisecond) {
        // A blank stored value counts as a miss and triggers a reload. Only "$NONE$" marks a
        // cached null, so the loader is not called again until that marker expires.
        String cacheValue = stringRedisTemplate.opsForValue().get(cacheKey);
        if (StringUtils.isNotBlank(cacheValue)) {
            if ("$NONE$".equals(cacheValue))
                return null;
            // internal convert for park.
            if (cacheKey.startsWith("user:park:") && cacheValue.equals("ALL")) {
                cacheValue = "[-1]";
            }
            return stringToValue.apply(cacheValue);
        }
        // A null loader turns a miss into null and writes nothing to Redis.
        if (loadData == null)
            return null;

        T data = loadData.get();
        // A null load result is cached as "$NONE$" with the same lifetime. Any value whose string
        // form is exactly "$NONE$" will also read back as null.
        if (data == null) {
            stringRedisTemplate.opsForValue().set(cacheKey, "$NONE$", millisecond, TimeUnit.MILLISECONDS);
            return null;
        }

        // If valueToString yields blank text, it is stored but read as a miss, so the loader runs
        // again on every call.
        cacheValue = valueToString.apply(data);
        // The lifetime is in milliseconds, e.g. 60000 keeps the value for one minute.
        stringRedisTemplate.opsForValue().set(cacheKey, cacheValue, millisecond, TimeUnit.MILLISECONDS);
        return data;
    }

    /**
     * redis是缓存Map<String, T>里面的值；
     *
     * @param cacheKey    redis缓存key
     * @param mapKey      redis缓存Map的键
     * @param clazz       值类型
     * @param loadData    获取数据方法
     * @param millisecond 缓存时间(单位：毫秒)
     * @param <T>         泛型
     * @return 返回对象
     */
    public <T> T getObjectFromMap(String cacheKey, String mapKey, Class<T> clazz, Supplier<Map<String, T>> loadData, long millisecond) {
        return getValueFromMap(cacheKey, mapKey, value -> JSONObject.parseObject(value, clazz),
                JSON::toJSONString, loadData, millisecond);
    }

    /**
     * redis是缓存Map<String, List<T>>里面的值；
     *
     * @param cacheKey    redis缓存key
     * @param mapKey      redis缓存Map的键
     * @param clazz       List内对象类型
     * @param loadData    获取数据方法
     * @param millisecond 缓存时间(单位：毫秒)
     * @param <T>         泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> List<T> getListFromMap(String cacheKey, String mapKey, Class<T> clazz, Supplier<Map<String, List<T>>> loadData, long millisecond) {
        List<T> list = getValueFromMap(cacheKey, mapKey, value -> JSONArray.parseArray(value, clazz),
                JSON::toJSONString, loadData, millisecond);
        if (list == null)
            return Collections.emptyList();
        return list;
    }

    /**
     * redis是缓存Map<String, T>里面的值；
     *
     * @param cacheKey       redis缓存key
     * @param mapKey         redis缓存Map的键
     * @param stringToValue  String转换为值方法
     * @param loadData       获取数据方法
     * @param valueToString   转为String值方法
     * @param millisecond    缓存时间(单位：毫秒)
     * @param <T>            泛型
     * @return 返回对象
     */
    public <T> T getValueFromMap(String cacheKey, String mapKey, Function<String, T> stringToValue,
                                 Function<T, String> valueToString, Supplier<Map<String, T>> loadData, long millisecond) {
        HashOperations<String, String, String> op = stringRedisTemplate.opsForHash();
        // Reads one field of the hash. A blank or absent field falls through to cacheMap, which
        // reloads only when the whole hash is absent.
        String cacheValue = op.get(cacheKey, mapKey);
        if (StringUtils.isNotBlank(cacheValue)) {
            if ("$NONE$".equals(cacheValue))
                return null;
            return stringToValue.apply(cacheValue);
        }

        // If the hash exists but lacks mapKey, cacheMap returns the cached entries without calling
        // loadData, so the result is null until the hash expires.
        Map<String, T> map = cacheMap(cacheKey, Function.identity(), stringToValue,
                loadData, valueToString, millisecond);
        return map.get(mapKey);
    }

    /**
     * redis缓存Map<String, T>；
     *
     * @param cacheKey    redis缓存key
     * @param clazz       值（非key）对象
     * @param loadData    获取数据方法
     * @param millisecond 缓存时间(单位：毫秒)
     * @param <T>         泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> Map<String, T> cacheObjectMap(String cacheKey, Class<T> clazz, Supplier<Map<String, T>> loadData, long millisecond) {
        return cacheMap(cacheKey, Function.identity(), value -> JSONObject.parseObject(value, clazz),
                loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis缓存Map<String, T>；
     *
     * @param cacheKey      redis缓存key
     * @param typeReference JSON转换类型说明
     * @param loadData      获取数据方法
     * @param millisecond   缓存时间(单位：毫秒)
     * @param <T>           泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> Map<String, T> cacheObjectMap(String cacheKey, TypeReference<T> typeReference, Supplier<Map<String, T>> loadData, long millisecond) {
        return cacheMap(cacheKey, Function.identity(), value -> JSONObject.parseObject(value, typeReference),
                loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis缓存Map<String, List<T>>；
     *
     * @param cacheKey    redis缓存key
     * @param clazz       List内对象类型
     * @param loadData    获取数据方法
     * @param millisecond 缓存时间(单位：毫秒)
     * @param <T>         泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> Map<String, List<T>> cacheListMap(String cacheKey, Class<T> clazz, Supplier<Map<String, List<T>>> loadData, long millisecond) {
        return cacheMap(cacheKey, Function.identity(), value -> JSONArray.parseArray(value, clazz),
                loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis缓存Map<String, List<T>>；
     *
     * @param cacheKey      redis缓存key
     * @param typeReference JSON转换类型说明
     * @param loadData      获取数据方法
     * @param millisecond   缓存时间(单位：毫秒)
     * @param <T>           泛型
     * @return 返回对象
     */
    @Nonnull
    public <T> Map<String, List<T>> cacheListMap(String cacheKey, TypeReference<List<T>> typeReference, Supplier<Map<String, List<T>>> loadData, long millisecond) {
        return cacheMap(cacheKey, Function.identity(), value -> JSONArray.parseObject(value, typeReference),
                loadData, JSON::toJSONString, millisecond);
    }

    /**
     * redis缓存Map<K, V>；
     *
     * @param cacheKey       redis缓存key
     * @param keyFunction    redis缓存Map键转换方法
     * @param stringToValue  redis缓存Map值String转换为值方法
     * @param loadData       获取数据方法
     * @param valueToString   redis缓存Map值转为String值方法
     * @param millisecond    缓存时间(单位：毫秒)
     * @param <K>            redis缓存Map键对象泛型
     * @param <V>            redis缓存Map值对象泛型
     * @return 返回对象
     */
    public <K, V> Map<K, V> cacheMap(String cacheKey, Function<String, K> keyFunction,
                                     Function<String, V> stringToValue, Supplier<Map<K, V>> loadData, Function<V, String> valueToString, long millisecond) {
        HashOperations<String, String, String> op = stringRedisTemplate.opsForHash();
        Map<String, String> cacheMap = op.entries(cacheKey);
        // An existing hash holding the "$NONE$" field means the last load was null or empty, so an
        // empty map is returned.
        if (MapUtils.isNotEmpty(cacheMap)) {
            if (cacheMap.containsKey("$NONE$"))
                return Collections.emptyMap();
            Map<K, V> map = new HashMap<>(cacheMap.size());
            for (Map.Entry<String, String> cache : cacheMap.entrySet()) {
                K key = keyFunction.apply(cache.getKey());
                // Blank or "$NONE$" field values keep their key but map to null.
                if (StringUtils.isBlank(cache.getValue()) || "$NONE$".equals(cache.getValue())) {
                    map.put(key, null);
                } else {
                    map.put(key, stringToValue.apply(cache.getValue()));
                }
            }
            return map;
        }
        // A null loader returns an empty map and caches nothing.
        if (loadData == null)
            return Collections.emptyMap();

        Map<K, V> map = loadData.get();
        Map<String, String> cacheHMap;
        // A null or empty load is stored as one marker field, so the hash exists and later reads
        // skip the loader until it expires.
        if (MapUtils.isEmpty(map)) {
            cacheHMap = new SingletonMap<>("$NONE$", "$NONE$");
            map = Collections.emptyMap();
        } else {
            cacheHMap = new HashMap<>(map.size());
            for (Map.Entry<K, V> entry : map.entrySet()) {
                // Keys are written with toString() and read back through keyFunction, so
                // keyFunction must invert toString. A null key throws here, and null values are
                // stored as "$NONE$".
                cacheHMap.put(entry.getKey().toString(), entry.getValue() == null ? "$NONE$" : valueToString.apply(entry.getValue()));
            }
        }

        // putAll and expire are separate commands. Until expire runs, the hash has no lifetime,
        // and the lifetime then covers every field together.
        stringRedisTemplate.opsForHash().putAll(cacheKey, cacheHMap);
        stringRedisTemplate.expire(cacheKey, millisecond, TimeUnit.MILLISECONDS);
        return map;
    }

    /**
     * 删除缓存key
     * 若key不存在,则返回false
     *
     * @param key redis缓存key
     * @return 是否成功
     */
    public Boolean delete(String key) {
        return redisTemplate.delete(key);
    }

    public RedisHandle(RedisTemplate<Object, Object> redisTemplate, StringRedisTemplate stringRedisTemplate) {
        this.redisTemplate = redisTemplate;
        this.stringRedisTemplate = stringRedisTemplate;
    }
}
