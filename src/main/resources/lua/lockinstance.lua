-- Locks a process instance for a user: KEYS[1] is the instance's lock key, ARGV[1] the user id.
-- Returns 1 when the lock was free and is now the user's, else 0.
if redis.call('SET', KEYS[1], ARGV[1], 'NX') then
  return 1
end
return 0
