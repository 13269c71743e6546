-- Unlocks a process instance: KEYS[1] is the instance's lock key, ARGV[1] the user id.
-- Returns 1 when that user held the lock and it is removed, else 0.
if redis.call('GET', KEYS[1]) == ARGV[1] then
  return redis.call('DEL', KEYS[1])
end
return 0
